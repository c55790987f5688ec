package ir.mirerex.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/**
 * Starts the app in its host here, Robolectric, as a phone's launcher does, or as a phone opens a
 * link when one is given with -Dlink=...; then prints the URL that MainActivity loaded.
 */
public class Start extends StartedApp {

    @Test
    public void launch() {
        String link = System.getProperty("link", "");
        if (link.isEmpty()) start();
        else start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println(page.getLastLoadedUrl());
    }
}
