/*
 * Checks PreferenceAppService over a fresh Robolectric Application. Items written to the HTTP_DATA
 * shared preferences must hide both keys and values, and must read back through the plain and
 * Android accessors. The test also covers removing one item and clearing all of them. setUp nulls
 * the singletons before init, so each test gets a new instance.
 */
package com.gardadex.apirestful.ApiRESTful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAppServiceTest {
    private PreferenceAppService preferences;

    @Before
    public void setUp() throws Exception {
        // This must run before init, or getInstance could hand back the instance bound to an
        // earlier test's Application.
        HostSupport.resetSingletons();
        PreferenceAppService.init(RuntimeEnvironment.getApplication());
        preferences = PreferenceAppService.getInstance();
    }

    @Test
    public void itemsAreStoredEncryptedAndReadBack() {
        preferences.setItem("plain", "value one");
        preferences.setItemAndroid("json", "value two");
        // A second write to the same key replaces the first.
        preferences.setItemAndroid("json", "value three");
        assertEquals("value one", preferences.getItem("plain"));
        assertEquals("value three", preferences.getItemAndroid("json"));
        // the Android form keeps the value's JSON string form
        assertEquals("\"value three\"", preferences.getItem("json"));
        // A key that was never set reads as "0", not null.
        assertEquals("0", preferences.getItemAndroid("missing"));
        // Only two keys remain, because the overwrite did not add a third.
        assertEquals(2, preferences.getALL().size());
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PreferenceAppService.HTTP_DATA, Context.MODE_PRIVATE).getAll().toString();
        // The raw stored map contains neither a value's text nor the key "plain", so keys and
        // values are both stored encoded.
        assertFalse(stored.contains("value") || stored.contains("plain"));

        preferences.removeItem("plain");
        // A removed item reads as "0" again, while the other key is untouched.
        assertEquals("0", preferences.getItem("plain"));
        assertEquals("value three", preferences.getItemAndroid("json"));
        preferences.clearAllItem();
        assertTrue(preferences.getALL().isEmpty());
    }
}
