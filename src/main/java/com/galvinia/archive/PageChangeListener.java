/*
 * Reacts only to page selection. Page 0 resumes the viewer renderer's sensors and logs "Frag3D";
 * page 1 pauses them and logs "FragLoad". Scroll callbacks are ignored, so the sensors change only
 * once a page is selected.
 */
package com.galvinia.archive;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;

    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageSelected(int position) {
        if (position == 0) {
            this.activity.viewerFragment.renderer.resumeSensors();
            this.activity.logPage("Frag3D");
        } else if (position == 1) {
            this.activity.viewerFragment.renderer.pauseSensors();
            this.activity.logPage("FragLoad");
        }
    }
}
