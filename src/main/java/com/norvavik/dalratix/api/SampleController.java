/*
 * Callbacks a sample browser uses to reach its host: path tracking, previews by track or path,
 * assigning and replacing samples, opening lists, extracting zips and showing messages.
 */
package com.norvavik.dalratix.api;

public interface SampleController {
    void saveCurrentPath(String path);

    String getCurrentPath();

    void addSample(String path);

    void preview(int track);

    void showMessage(int resId);

    void openSampleList();

    void openFileManager();

    void extractZip(String path);

    void preview(String path);

    void assign(int track);

    void replaceSample(int track);
}
