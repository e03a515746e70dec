/*
 * Base class for the effect panels: it binds to the hosting Context as an FxPresenter on attach
 * and routes parameter reads and writes to it, keyed by the effect id set through setFxId plus a
 * parameter index. While no presenter is attached, reads return 0 and writes are dropped.
 */
package com.dalratix.fx.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class FxFragment extends Fragment {

    /**
     * Defaults to 0, so setFxId must run before the view reads parameters or they come from effect
     * 0.
     */
    private int mId;
    private FxPresenter mFxPresenter;

    float getFloatParameter(int index) {
        if (mFxPresenter != null)
            return mFxPresenter.getFxParameter(mId, index);

        return 0f;
    }

    public int getFxId() {
        return mId;
    }

    int getIntParameter(int index) {
        if (mFxPresenter != null)
            return mFxPresenter.getFxParameterInt(mId, index);

        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        if (context instanceof FxPresenter) {
            mFxPresenter = (FxPresenter) context;
        } else {
            // A host that does not implement FxPresenter fails here, at attach time, rather than
            // on first use.
            throw new RuntimeException(context.toString()
                    + " must implement mOnFxActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFxPresenter = null;
    }

    public void setFxId(int id) {
        mId = id;
    }

    void setParameter(int index, float value) {
        if (mFxPresenter != null)
            mFxPresenter.setFxParameter(mId, index, value);
    }

    void setParameter(int index, int value) {
        if (mFxPresenter != null)
            mFxPresenter.setFxParameter(mId, index, value);
    }
}
