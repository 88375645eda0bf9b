package it.ixritra.www;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void splash() {
		SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.splash_logo));
	}
}
