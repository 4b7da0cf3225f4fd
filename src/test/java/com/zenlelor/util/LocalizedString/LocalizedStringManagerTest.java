/*
 * Checks under Robolectric that LocalizedStringManager looks up ids in an XML string file it has
 * loaded, and that an id with no string comes back as the id itself. It also checks that a string
 * answers only while the locale it was loaded for is current. Each test calls init before
 * loadStringFile, then looks strings up.
 */
package com.zenlelor.util.LocalizedString;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringManagerTest {

	@Test
	public void theSdkStringsLoadAndAnUnknownIdAnswersItself() {
		Context context = RuntimeEnvironment.getApplication();
		LocalizedStringManager.init(context, null);
		LocalizedStringManager.loadStringFile("nusdk_strings.xml", null);

		assertEquals("Error", LocalizedStringManager.getLocalizedString("NLT_ERROR"));
		assertEquals("View", LocalizedStringManager.getLocalizedString("VIEW_BUTTON"));
		assertEquals("NO_SUCH_ID", LocalizedStringManager.getLocalizedString("NO_SUCH_ID"));
	}

	@Test
	public void stringsAnswerForTheirLocaleOnly() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file goes under getFilesDir() and is encoded as UTF-16, the encoding its XML
		// declaration names.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "fr_strings.xml"))) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?><strings><string id=\"OK_BUTTON\">D'accord</string></strings>"
					.getBytes(StandardCharsets.UTF_16));
		}
		LocalizedStringManager.init(context, Locale.FRENCH);
		LocalizedStringManager.loadStringFile("fr_strings.xml", Locale.FRENCH);
		assertEquals("D'accord", LocalizedStringManager.getLocalizedString("OK_BUTTON"));

		// Once German is current, the French entry no longer answers, so the lookup gives the id
		// back, as the unknown id does in the first test.
		LocalizedStringManager.overrideLocale(Locale.GERMAN);
		assertEquals("OK_BUTTON", LocalizedStringManager.getLocalizedString("OK_BUTTON"));
	}
}
