package com.meldavex.jet;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The game's activity base: it owns the legacy Play Games GameHelper and the Jet settings, and
 * tells the subclass when Jet is initialized, started, stopped and released.
 */
public abstract class BaseGameActivity extends FragmentActivity {
    public GameHelper gameHelper = null;
    public final JetConfig jetConfig = new JetConfig();

    public final JetConfig getJetConfig() {
        return this.jetConfig;
    }

    public abstract void onJetInitialized();

    public abstract void onJetStarted();

    public abstract void onJetStopped();

    public abstract void onJetReleased();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Games only: bit 0x1 of requestedClients (0x2 would add Plus).
        this.gameHelper = new GameHelper(this, 0x1);
        this.onJetInitialized();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.onJetStarted();
    }

    @Override
    protected void onStop() {
        this.onJetStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.onJetReleased();
        super.onDestroy();
    }

    /**
     * Hands results on to the GameHelper, which waits for its resolution's.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.gameHelper.onActivityResult(requestCode, resultCode);
    }

    /**
     * Jet settings the subclass sets in onCreate; nothing in this client reads them back.
     */
    public static class JetConfig {
        public boolean useIvjDialog;
        public int ivjClientMaintenance;
    }
}
