/*
 * Checks that each named gradient from GradientFactory, and one built from a colon-separated
 * scheme string, gives its low, middle and high colours at -1, 0 and 1 and holds those end colours
 * beyond that range; it also checks that a scheme string without two readable colours is refused.
 */
package com.rennevik.depict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennevik.bloom.IColorGradient;

import java.awt.Color;

import org.junit.jupiter.api.Test;

public class GradientFactoryTest {

	/**
	 * Asserts the three anchor colours of a gradient, and that -3 and 3 give the same colours as
	 * -1 and 1.
	 */
	private static void assertEnds(IColorGradient g, Color low, Color mid, Color high) {
		assertEquals(low, g.getColor(-1));
		assertEquals(mid, g.getColor(0));
		assertEquals(high, g.getColor(1));
		// values outside [-1, 1] take the end colours
		assertEquals(low, g.getColor(-3));
		assertEquals(high, g.getColor(3));
	}

	@Test
	public void namedAndCustomSchemes() {
		assertEnds(GradientFactory.getDefaultBloomGradient(), Color.BLUE, Color.WHITE, Color.RED);
		// A two-colour scheme is expected to have the channel-wise midpoint in the middle: blue
		// (0,0,255) and red (255,0,0) give 127.5 for red and blue, expected as 128; cyan and
		// magenta likewise give (128,128,255).
		assertEnds(GradientFactory.getBlueRedGradient(), Color.BLUE, new Color(128, 0, 128), Color.RED);
		assertEnds(GradientFactory.getRedBlueGradient(), Color.RED, new Color(128, 0, 128), Color.BLUE);
		assertEnds(GradientFactory.getRedBlueRedGradient(), Color.RED, Color.BLUE, Color.RED);
		assertEnds(GradientFactory.getCyanMagenta(), Color.CYAN, new Color(128, 128, 255), Color.MAGENTA);
		assertEnds(GradientFactory.getRainbowGradient(), Color.RED, Color.CYAN, Color.RED);
		assertEnds(GradientFactory.getCustomGradient("green:#FFFFFF:orange"), Color.GREEN, Color.WHITE, Color.ORANGE);
	}

	@Test
	public void customSchemeNeedsTwoReadableColors() {
		// One colour alone, an unreadable name and an empty entry between two colons each throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GradientFactory.getCustomGradient("red"));
		assertThrows(IllegalArgumentException.class, () -> GradientFactory.getCustomGradient("red:notacolor"));
		assertThrows(IllegalArgumentException.class, () -> GradientFactory.getCustomGradient("red::blue"));
	}
}
