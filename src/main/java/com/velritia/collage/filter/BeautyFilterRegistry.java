/*
 * Builds a fixed, ordered list of preset filter types and hands it out through a lazily created
 * shared instance. The constructor fills the list, so every instance is already populated when
 * getFilters is first called. getFilters returns the list field itself, so any change a caller
 * makes to it is seen by every later caller of the same instance.
 */
package com.velritia.collage.filter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.n.t.x.PresetFactory.FilterType;

public class BeautyFilterRegistry {
    /**
     * Declared volatile so that, with the double-checked locking in getInstance, other threads
     * never see a partly constructed registry.
     */
    private static volatile BeautyFilterRegistry instance;
    private ArrayList<FilterType> filters = new ArrayList<>();

    /**
     * The constructor is public, so code can still create separate registries, each with its own
     * freshly filled list, alongside the shared one.
     */
    public BeautyFilterRegistry() {
        initFilters();
    }

    public static BeautyFilterRegistry getInstance() {
        // The first null check skips locking once the instance exists; the second, inside the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (BeautyFilterRegistry.class) {
                if (instance == null) {
                    instance = new BeautyFilterRegistry();
                }
            }
        }

        return instance;
    }

    /**
     * The order of these add calls is the list order, so any caller that picks a filter by its
     * index depends on this sequence.
     */
    private void initFilters() {
        filters.add(FilterType.BEAUTYCAM_FILTER_SOFTEN);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TIANMI);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_ABAO);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_BlueMoon);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Dramatic);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_HappyTogether);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_LUANFENG);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Lonely);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_DREAM);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_MENGLONG);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_JINGMI);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Champagne);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_ROSY);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TEST_01);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Blooming);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TEST_04);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TEST_05);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TEST_06);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_TEST_02);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_ABAO_LIBRA);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_XIAOQINGXIN);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_QINGSHUANG);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_QINGXIN);
        filters.add(FilterType.BBEAUTYCAM_FILTER_LUT_UNA);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Chaplin);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_HEIBAI);

        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_HuiPiSe);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_ZhongXingHuang);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_HuiLanZong);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_BaoFengSha);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Smokey);
        filters.add(FilterType.BEAUTYCAM_FILTER_LUT_Paparazzi);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<FilterType> getFilters() {
        return filters;
    }
}
