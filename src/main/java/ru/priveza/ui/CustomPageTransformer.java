/*
 * Page transformer whose transformPage does nothing, so pages keep their default placement.
 */
package ru.priveza.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CustomPageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View view, float position) {
	}
}
