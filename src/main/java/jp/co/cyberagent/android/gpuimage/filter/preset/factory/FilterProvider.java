package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

/**
 * A filter entry of the app's filter lists: builds the filter program at a given level and names
 * it.
 */
public interface FilterProvider {

    BaseFilter getFilterProgram(float progress);

    String getFilterName();
}
