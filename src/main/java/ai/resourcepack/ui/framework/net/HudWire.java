package ai.resourcepack.ui.framework.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

/**
 * A lightweight handler that drops HUD packets written as raw bytes when the {@link Hud} hides them.
 */
final class HudWire extends ChannelOutboundHandlerAdapter implements SharedCompression.LeavesMapsAlone {
    private final Pipeline owner;
    private final Hud hud;

    HudWire(Pipeline owner, Hud hud) {
        this.owner = owner;
        this.hud = hud;
    }

    /** The pipeline this handler belongs to. */
    Pipeline owner() {
        return owner;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Drop raw byte packets the HUD decides to hide.
        if (msg instanceof ByteBuf bytes
                && !hud.passing()
                && hud.dropsRaw(ctx.channel(), bytes)) {
            ReferenceCountUtil.release(msg);
            promise.trySuccess();
            return;
        }
        ctx.write(msg, promise);
    }
}
