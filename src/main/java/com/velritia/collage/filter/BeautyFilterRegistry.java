package com.velritia.collage.filter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.n.t.x.e_2.b_2;

/**
 * Holds the fixed list of beauty filters. The list is filled once, in the constructor, so every
 * instance starts with the same entries.
 */
public class BeautyFilterRegistry {
    private static volatile BeautyFilterRegistry instance;
    private ArrayList<b_2> filters = new ArrayList<>();

    public BeautyFilterRegistry() {
        initFilters();
    }

    /**
     * Creates the shared registry lazily. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static BeautyFilterRegistry getInstance() {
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
     * The insertion order here is the order getFilters returns, so reordering these lines reorders
     * the filters.
     */
    private void initFilters() {
        filters.add(b_2.BEAUTYCAM_FILTER_SOFTEN);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TIANMI);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_ABAO);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_BlueMoon);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Dramatic);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_HappyTogether);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_LUANFENG);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Lonely);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_DREAM);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_MENGLONG);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_JINGMI);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Champagne);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_ROSY);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TEST_01);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Blooming);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TEST_04);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TEST_05);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TEST_06);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_TEST_02);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_ABAO_LIBRA);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_XIAOQINGXIN);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_QINGSHUANG);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_QINGXIN);
        filters.add(b_2.BBEAUTYCAM_FILTER_LUT_UNA);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Chaplin);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_HEIBAI);

        filters.add(b_2.BEAUTYCAM_FILTER_LUT_HuiPiSe);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_ZhongXingHuang);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_HuiLanZong);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_BaoFengSha);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Smokey);
        filters.add(b_2.BEAUTYCAM_FILTER_LUT_Paparazzi);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes are seen by every later caller.
     */
    public ArrayList<b_2> getFilters() {
        return filters;
    }
}
