// Stand-in for the Nokia UI API device extension (com.nokia.mid.ui), which no package
// registry serves; written for this project with only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    // Returns a DirectGraphics that draws on g. MIDP Graphics has no alpha, so the
    // alpha byte is dropped.
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void setARGBColor(int argb)
            {
                // Opaque even at alpha 0, unlike Nokia's.
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
