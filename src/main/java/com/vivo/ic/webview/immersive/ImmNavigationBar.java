/*
 * Declares what an immersive title bar exposes: its height and alpha offset, a reset, and alpha,
 * color and text setters for the bar, back icon and title.
 */
package com.vivo.ic.webview.immersive;

public interface ImmNavigationBar {
    int getImmAlphaOffset();

    int getImmHeight();

    void reset();

    void setImmAlpha(float alpha);

    void setImmAlphaOffset(int alphaOffset);

    void setImmBackIconAlpha(float alpha);

    void setImmBackIconColor(int color);

    void setImmColor(int color);

    void setImmTitleAlpha(float alpha);

    void setImmTitleColor(int color);

    void setImmTitleText(String title);
}
