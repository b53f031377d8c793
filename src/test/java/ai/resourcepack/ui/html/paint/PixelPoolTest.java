/*
 * Checks that the pixel pool hands a returned image back cleared when asked for a clean one, and
 * drops the least recently used size once its memory shelf is full.
 */
package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PixelPoolTest {

	@Test
	void aDirtyImageGivenBackComesOutCleared() {
		// uncleared hands out an image whose pixels may still hold earlier data. The test fills it
		// so that clearing can be seen.
		BufferedImage dirty = PixelPool.uncleared(37, 23, BufferedImage.TYPE_INT_ARGB_PRE);
		int[] px = ((DataBufferInt) dirty.getRaster().getDataBuffer()).getData();
		Arrays.fill(px, 0xFF123456);
		PixelPool.give(dirty);
		// Giving null is accepted and changes nothing.
		PixelPool.give((BufferedImage) null);
		// image returns the pooled image of the same size and type, with the shared pixel array
		// zeroed.
		BufferedImage again = PixelPool.image(37, 23, BufferedImage.TYPE_INT_ARGB_PRE);
		assertSame(dirty, again);
		assertEquals(0, Arrays.stream(px).max().getAsInt());
	}

	@Test
	void aFullShelfLetsTheSizeUsedLeastLatelyGo() {
		// Two images of 40 MiB each: the second pushes the first out of the 64 MiB shelf.
		BufferedImage old = PixelPool.uncleared(5120, 2048, BufferedImage.TYPE_INT_ARGB);
		// Each image is 5120 × 2048 × 4 bytes, which is 40 MiB.
		BufferedImage recent = PixelPool.uncleared(2048, 5120, BufferedImage.TYPE_INT_ARGB);
		PixelPool.give(old);
		PixelPool.give(recent);
		assertSame(recent, PixelPool.uncleared(2048, 5120, BufferedImage.TYPE_INT_ARGB));
		// old was pushed out when recent was given, so a fresh image comes back.
		assertNotSame(old, PixelPool.uncleared(5120, 2048, BufferedImage.TYPE_INT_ARGB));
	}
}
