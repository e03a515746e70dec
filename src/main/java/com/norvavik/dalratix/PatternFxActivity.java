/*
 * Edits the effect chain of the pattern named by the intent extra, handing every add, remove and
 * parameter change straight to the shared Track. The editor stays locked until the Store reports
 * the full version, and it checks again each time the shop screen it opened returns.
 */
package com.norvavik.dalratix;

import android.content.Intent;
import android.os.Bundle;

import com.dalratix.fx.FxActivity;
import com.norvavik.dalratix.api.Intents;

/**
 * The effects of one pattern; each tab is one effect of the pattern's chain, in chain order.
 */
public class PatternFxActivity extends FxActivity {
    private static final int REQUEST_SHOP = 2;
    private Track mTrack;
    private int mPid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrack = MainApplication.get(this).getGmTrack();
        // Without the extra the pattern id falls back to 0.
        mPid = getIntent().getIntExtra(Intents.EXTRA_PID, 0);
        setTitle(mTrack.getPatternName(mPid));
        // Locked unless the full version is owned.
        setLocked(!MainApplication.get(this).getStore().isFullPurchased());
        int count = mTrack.getFxCount(mPid);
        for (int i = 0; i < count; i++) {
            // Tabs are added in chain order, so tab i matches effect i of the pattern.
            addEffect(mTrack.getFxType(mPid, i), false);
        }
        // A tab is selected only when the chain has at least one effect.
        if (count > 0) setCurrentTab(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shop's result code is ignored; ownership is read from the Store, which the shop
        // screen has just updated.
        if (requestCode == REQUEST_SHOP) {
            setLocked(!MainApplication.get(this).getStore().isFullPurchased());
        }
    }

    @Override
    protected void onAddEffect(int id) {
        mTrack.addFx(mPid, id);
    }

    @Override
    protected void onRemoveEffect(int index) {
        mTrack.removeFx(mPid, index);
    }

    @Override
    protected void onOpenStore() {
        startActivityForResult(new Intent(this, StoreActivity.class), REQUEST_SHOP);
    }

    @Override
    public float getFxParameter(int id, int index) {
        return mTrack.getFxParameter(mPid, id, index);
    }

    @Override
    public int getFxParameterInt(int id, int index) {
        // Math.round rounds half up, so a stored 2.5 reads as 3 and 2.4 as 2.
        return Math.round(mTrack.getFxParameter(mPid, id, index));
    }

    @Override
    public void setFxParameter(int id, int index, float value) {
        mTrack.setFxParameter(mPid, id, index, value);
    }

    @Override
    public void setFxParameter(int id, int index, int value) {
        // The int value widens to float for the track call.
        mTrack.setFxParameter(mPid, id, index, value);
    }
}
