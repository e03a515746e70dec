/*
 * Host contract for reading and writing effect parameters by effect id and parameter index.
 */
package com.dalratix.fx.ui;

public interface FxPresenter {
    float getFxParameter(int id, int index);
    int getFxParameterInt(int id, int index);
    void setFxParameter(int id, int index, float value);
    void setFxParameter(int id, int index, int value);
}
