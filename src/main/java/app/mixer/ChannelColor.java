/*
 * Maps each channel colour setting to a pair of Android colour ints, foreground and background;
 * the red, green and blue constructor arguments are accepted but not stored. The constants come in
 * two blocks of eight, plain colours first and then inverted ones in the same order, and toInverse
 * depends on that order to map an inverted entry back to its plain one.
 */
package app.mixer;

import android.graphics.Color;

/**
 * ChannelColor provides an enumerator for various colour settings available
 * for a channel.
 * 
 */

public enum ChannelColor {

	BK(0, 0, 0, Color.GRAY, Color.BLACK),

	RD(255, 0, 0, Color.BLACK, Color.BLACK),

	GN(0, 255, 0, Color.BLACK, Color.BLACK),

	YE(255, 255, 0, Color.BLACK, Color.BLACK),

	BL(0, 0, 255, Color.BLACK, Color.BLACK),

	MG(255, 0, 255, Color.BLACK, Color.BLACK),

	CY(0, 255, 255, Color.BLACK, Color.BLACK),

	WH(255, 255, 255, Color.BLACK, Color.BLACK),
	
	/**
	 * Inverted entries use the plain colour, built with Color.rgb, as foreground and keep a black
	 * background.
	 */
	BK_INV(255, 255, 255, Color.rgb(0,0,0), Color.BLACK),

	RD_INV(255, 255, 255, Color.rgb(255,0,0), Color.BLACK),

	GN_INV(0, 0, 0, Color.rgb(0, 255, 0), Color.BLACK),

	YE_INV(0, 0, 0, Color.rgb(255, 255, 0), Color.BLACK),

	BL_INV(255, 255, 255, Color.rgb(0,0,255), Color.BLACK),

	MG_INV(255, 255, 255, Color.rgb(255, 0, 255), Color.BLACK),

	CY_INV(0, 0, 0, Color.rgb(0, 255, 255), Color.BLACK),

	WH_INV(0, 0, 0, Color.rgb(255, 255, 255), Color.BLACK);

	/**
	 * Only the foreground and background colours are kept.
	 */

	ChannelColor(int red, int green, int blue, int foreground, int background) {
		this.foreground = foreground;
		this.background = background;
	}

	public static int lastIndex() {
		// With sixteen constants this is 15.
		return ChannelColor.values().length - 1;
	}

	/**
	 * Returns the 'inverse' colour for the given channel colour
	 * 
	 */

	public static ChannelColor toInverse(ChannelColor color) {
		// The split point is 16 / 2 = 8, so RD_INV at ordinal 9 maps to ordinal 1, RD, while any
		// of the first eight is returned unchanged.
		return (color.ordinal() >= ChannelColor.values().length / 2 ? ChannelColor
				.values()[color.ordinal() - (ChannelColor.values().length / 2)]
				: color);
	}

	public int getBackground() {
		return background;
	}

	public int getForeground() {
		return foreground;
	}

	private int foreground;
	private int background;
}
