/*
 * Drives the home-screen widget through Robolectric's shadows. configured makes a widget, picks a
 * category in the configure activity's dialog and returns the widget id. Each test then moves the
 * widget by broadcasts and checks its text views and the alarm that rotates titles. The boot
 * receiver and the package logger are called directly with built intents, so no system broadcast
 * is needed.
 */
package it.ixritra.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import it.ixritra.www.models.MyWidgetProvider;
import it.ixritra.www.utils.BootReceiver;
import it.ixritra.www.utils.PackageLog;
import it.ixritra.www.utils.ScreenReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job 13, the home-screen widget, and job 16, the boot and package receivers. */
public class WidgetTest extends AppTest {

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(alarmManager());
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Reads the view built from the widget's latest RemoteViews, so it shows the last update the
	 * provider pushed.
	 */
	private String text(int widget, int id) {
		return ((TextView) widgets().getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int configured(int position) {
		// createWidget lays the new id out with widget_home and hands it to the provider's
		// onUpdate.
		int widget = widgets().createWidget(MyWidgetProvider.class, R.layout.widget_home);
		WidgetConfigureActivity conf = start(WidgetConfigureActivity.class,
				new Intent(app(), WidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		// Clicking an item of the category dialog both picks the category and finishes the
		// activity with the widget id as its result, as the next two lines check.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		assertTrue(conf.isFinishing());
		assertEquals(widget, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return widget;
	}

	@Test
	public void configuredWidgetRotatesTitlesAndOpensTheApp() {
		// Item 3 is the Sport category with six titles: the counter shows 1/6 on the first, and
		// Prev is hidden since nothing comes before it.
		int widget = configured(3);
		assertEquals("Sport", text(widget, R.id.categID));
		assertEquals("Milano, calcio: la giornata", text(widget, R.id.widget_text));
		assertEquals("1/6", text(widget, R.id.widget_counter));
		assertEquals(View.INVISIBLE, widgets().getViewFor(widget).findViewById(R.id.widget_prev).getVisibility());
		ShadowAlarmManager.ScheduledAlarm tick = alarms().getNextScheduledAlarm();
		assertEquals("it.ixritra.www.WIDGET_NEXT_TITLE", shadowOf(tick.operation).getSavedIntent().getAction());

		// Broadcasting the alarm's saved intent does what the alarm does when it fires; idling the
		// main looper delivers it, taking 1/6 to 2/6.
		app().sendBroadcast(shadowOf(tick.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("2/6", text(widget, R.id.widget_counter));
		// Prev is sent with the widget id as an extra and takes 2/6 back to 1/6.
		app().sendBroadcast(new Intent("it.ixritra.www.WIDGET_PREV_TITLE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		ShadowLooper.idleMainLooper();
		assertEquals("1/6", text(widget, R.id.widget_counter));

		// Back on the first title, so the slideshow opens at position 0.
		widgets().getViewFor(widget).findViewById(R.id.widget_text).performClick();
		Intent post = started();
		assertEquals(SlideshowPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(0, post.getIntExtra("position", -1));
		widgets().getViewFor(widget).findViewById(R.id.widget_logo).performClick();
		// The logo opens the chosen category's own listing, named by its JSON path.
		assertTrue(started().getStringExtra("redir_categ").contains("/news/Sport.json"));
	}

	@Test
	public void rotationPausesWhileTheScreenIsOff() {
		int widget = configured(0);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertFalse(ScreenReceiver.isScreenOn);
		// The alarm set at configuration is cancelled first, so any alarm found later was
		// scheduled after this point.
		alarmManager().cancel(alarms().getNextScheduledAlarm().operation);
		// With isScreenOn false, updateWidget schedules no new alarm.
		MyWidgetProvider.updateWidget(app(), widget);
		assertNull(alarms().getNextScheduledAlarm());
		// Turning the screen on schedules the rotation alarm again.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void bootRestartsTheRotationAndThePackageLogSeesItsUpdate() {
		int widget = configured(1);
		// With the configured alarm cancelled, only the boot receiver can bring one back.
		alarmManager().cancel(alarms().getNextScheduledAlarm().operation);
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(alarms().getNextScheduledAlarm());
		assertTrue(widget > 0);

		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:it.ixritra.www"))
				.putExtra(Intent.EXTRA_REPLACING, true);
		// Only the replacement of this app's own package is logged; adding another package writes
		// nothing under the package tag.
		new PackageLog().onReceive(app(), replaced);
		new PackageLog().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example")));
		assertEquals(1, ShadowLog.getLogsForTag("package").size());
		assertEquals("PACKAGE AGGIORNATO", ShadowLog.getLogsForTag("package").get(0).msg);
	}
}
