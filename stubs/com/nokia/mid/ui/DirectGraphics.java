// Stand-in for the Nokia UI API device extension (com.nokia.mid.ui), which no package
// registry serves; written for this project with only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    // Sets the drawing colour from 0xAARRGGBB.
    void setARGBColor(int argb);
}
