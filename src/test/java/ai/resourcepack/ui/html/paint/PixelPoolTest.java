package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PixelPoolTest {

	@Test
	void aDirtyImageGivenBackComesOutCleared() {
		BufferedImage dirty = PixelPool.uncleared(37, 23, BufferedImage.TYPE_INT_ARGB_PRE);
		int[] px = ((DataBufferInt) dirty.getRaster().getDataBuffer()).getData();
		Arrays.fill(px, 0xFF123456);
		PixelPool.give(dirty);
		PixelPool.give((BufferedImage) null);
		BufferedImage again = PixelPool.image(37, 23, BufferedImage.TYPE_INT_ARGB_PRE);
		assertSame(dirty, again);
		assertEquals(0, Arrays.stream(px).max().getAsInt());
	}
}
