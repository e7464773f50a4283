/*
 * Runs the app as a user first sees it and dumps that screen for inspection. After starting the
 * stub server, it builds StartActivity, follows the one intent it started to whatever screen that
 * names, prints the screen's visible texts in view order and renders its window to a 480×800 PNG.
 * texts is the shared walker that StartTest also uses to check a screen's wording.
 */
package ru.priveza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.priveza.ui.activity.StartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the stub server, then the app in Robolectric from its manifest:
 * App, the launcher StartActivity and the screen it routes to, whose texts are printed and whose
 * picture is saved to target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestServer.start();
		// setup runs StartActivity through create and resume, where it starts the next screen.
		Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The class is loaded by the name in the intent, so any screen Start routes to can be
		// built; a null intent fails here.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getName());
		for (String text : texts(root)) {
			System.out.println(text);
		}
		// The window is measured and laid out at exactly 480 by 800 pixels before drawing, since
		// nothing else sizes it here.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	/** The texts a user sees on a screen, in view order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, and an empty TextView adds nothing.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}
}
