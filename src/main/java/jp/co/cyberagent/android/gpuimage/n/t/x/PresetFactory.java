/*
 * Turns a FilterType constant into a newly built GPU filter, with createFilter() switching on the
 * constant and configuring one filter object per case. Image-based cases decode bundled assets
 * through loadAssetBitmap() and hand them to filters such as LookupFilter, PipFrameFilter,
 * LookupBlendFilter, TextureBlendFilter, SoftenFilter or GaussianVignetteFilter. The curve and
 * tint cases only set fixed numbers on ToneCurveFilter, SaturnRingsFilter, SelectiveColorFilter or
 * PhotoFilter. Many lookup cases, and every SkinBeautyFilter case, also pass a skin-tone bitmap
 * from loadSkinToneLut(), which prefers a file in the app's external files directory over a
 * bundled asset. Nothing is kept between calls, so each call decodes its bitmaps again, and a
 * constant without a case, or a null argument, gives null.
 */
package jp.co.cyberagent.android.gpuimage.n.t.x;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.File;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.filter.LookupBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.SoftenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GaussianVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.ToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.SelectiveColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BlendModes;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BlendPresetFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.CommonFilterInfo;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.n.t.PipFrameFilter;
import jp.co.cyberagent.android.gpuimage.n.t.LookupFilter;
import jp.co.cyberagent.android.gpuimage.n.t.TextureBlendFilter;
import jp.co.cyberagent.android.gpuimage.n.t.PhotoFilter;
import jp.co.cyberagent.android.gpuimage.n.t.SaturnRingsFilter;
import jp.co.cyberagent.android.gpuimage.n.t.SkinBeautyFilter;

/**
 * Has only static members and no fields, so calls share nothing except the asset files and the
 * external skin-tone file they read, and createFilter() can be called for any constant without
 * setup.
 */
public class PresetFactory
{
	/**
	 * Filter kinds accepted by createFilter(). The BEGIN and END entries bracket groups and have no
	 * case in createFilter(), so they yield null. Inserting or moving a constant changes the
	 * ordinal of every constant after it.
	 */
	public enum FilterType 
	{
		/**
		 * None of these four TEMPLATE constants has a case in createFilter(), so each yields null
		 * there even though none of them is a group marker.
		 */
		BEAUTYCAM_FILTER_TEMPLATE1, BEAUTYCAM_FILTER_TEMPLATE2, BEAUTYCAM_FILTER_TEMPLATE3, BEAUTYCAM_FILTER_TEMPLATE4,
		
		/**
		 * All four of these have a case: SOFTEN passes one asset to SoftenFilter, LOOKUPTABLE uses
		 * the no-argument LookupFilter, BLEND builds a BlendPresetFilter with no arguments, and
		 * PIPCAMERA_TEST builds a PipFrameFilter from pipFrame/bottle.png and its mask.
		 */
		BEAUTYCAM_FILTER_SOFTEN, BEAUTYCAM_FILTER_LOOKUPTABLE, BEAUTYCAM_FILTER_BLEND, BEAUTYCAM_FILTER_PIPCAMERA_TEST,

		/**
		 * Only SIMPLE_CURVE_FILTER_LIGHT has a case, a ToneCurveFilter with fixed curves and
		 * levels. CUTE and DARKNESS have none and return null.
		 */
		SIMPLE_CURVE_FILTER_CUTE, SIMPLE_CURVE_FILTER_LIGHT, SIMPLE_CURVE_FILTER_DARKNESS,

		/**
		 * MF1 to MF9 each build a SkinBeautyFilter whose level is the digit in the constant's
		 * name.
		 */
		BEAUTYCAM_FILTER_MF_BEGIN, BEAUTYCAM_FILTER_MF1, BEAUTYCAM_FILTER_MF2, BEAUTYCAM_FILTER_MF3, BEAUTYCAM_FILTER_MF4
		, BEAUTYCAM_FILTER_MF5, BEAUTYCAM_FILTER_MF6, BEAUTYCAM_FILTER_MF7, BEAUTYCAM_FILTER_MF8, BEAUTYCAM_FILTER_MF9, BEAUTYCAM_FILTER_MF_END,

		/**
		 * No constant in this bracketed group has a case in createFilter(), so each of them
		 * returns null from it. Removing them would still shift the ordinal of every later
		 * constant.
		 */
		BEAUTYCAM_FILTER_INSTAGRAM_BEGIN
		, BEAUTYCAM_FILTER_INSTAGRAM_Classic, BEAUTYCAM_FILTER_INSTAGRAM_SOOC
		, BEAUTYCAM_FILTER_INSTAGRAM_Rise, BEAUTYCAM_FILTER_INSTAGRAM_Valencia, BEAUTYCAM_FILTER_INSTAGRAM_Retro
		, BEAUTYCAM_FILTER_INSTAGRAM_Sutro, BEAUTYCAM_FILTER_INSTAGRAM_Sierra, BEAUTYCAM_FILTER_INSTAGRAM_Willow
		, BEAUTYCAM_FILTER_INSTAGRAM_Walden, BEAUTYCAM_FILTER_INSTAGRAM_Apollo, BEAUTYCAM_FILTER_INSTAGRAM_Amaro
		, BEAUTYCAM_FILTER_INSTAGRAM_LordKelvin, BEAUTYCAM_FILTER_INSTAGRAM_Nashville, BEAUTYCAM_FILTER_INSTAGRAM_Lomofi
		, BEAUTYCAM_FILTER_INSTAGRAM_Inkwell, BEAUTYCAM_FILTER_INSTAGRAM_1977, BEAUTYCAM_FILTER_INSTAGRAM_Brannan
		, BEAUTYCAM_FILTER_INSTAGRAM_Earlybird, BEAUTYCAM_FILTER_INSTAGRAM_Hudson, BEAUTYCAM_FILTER_INSTAGRAM_Mayfair
		, BEAUTYCAM_FILTER_INSTAGRAM_XProII, BEAUTYCAM_FILTER_INSTAGRAM_Toaster, BEAUTYCAM_FILTER_INSTAGRAM_Hefe
		, BEAUTYCAM_FILTER_INSTAGRAM_END,

		/**
		 * SATURNRINGS_1 to _10 each build a SaturnRingsFilter with its own curves and color
		 * layers.
		 */
		BEAUTYCAM_FILTER_SATURNRINGS_BEGIN
		, BEAUTYCAM_FILTER_SATURNRINGS_1, BEAUTYCAM_FILTER_SATURNRINGS_2, BEAUTYCAM_FILTER_SATURNRINGS_3
		, BEAUTYCAM_FILTER_SATURNRINGS_4, BEAUTYCAM_FILTER_SATURNRINGS_5, BEAUTYCAM_FILTER_SATURNRINGS_6
		, BEAUTYCAM_FILTER_SATURNRINGS_7, BEAUTYCAM_FILTER_SATURNRINGS_8, BEAUTYCAM_FILTER_SATURNRINGS_9
		, BEAUTYCAM_FILTER_SATURNRINGS_10, BEAUTYCAM_FILTER_SATURNRINGS_END,

		/**
		 * None of the numbered constants between these markers has a case, so each of them yields
		 * null from createFilter().
		 */
		BEAUTYCAM_FILTER_BXXX_BEGIN
		, BEAUTYCAM_FILTER_BXXX_3, BEAUTYCAM_FILTER_BXXX_4, BEAUTYCAM_FILTER_BXXX_5, BEAUTYCAM_FILTER_BXXX_6
		, BEAUTYCAM_FILTER_BXXX_7, BEAUTYCAM_FILTER_BXXX_8, BEAUTYCAM_FILTER_BXXX_9, BEAUTYCAM_FILTER_BXXX_10
		, BEAUTYCAM_FILTER_BXXX_11, BEAUTYCAM_FILTER_BXXX_END,

		/**
		 * None of these constants has a case in createFilter(). The names skip GROUPSET4_3, so a
		 * suffix cannot be turned into an ordinal by counting.
		 */
		BEAUTYCAM_FILTER_GROUPSET_BEGIN
		, BEAUTYCAM_FILTER_GROUPSET1_1, BEAUTYCAM_FILTER_GROUPSET1_2, BEAUTYCAM_FILTER_GROUPSET1_3
		, BEAUTYCAM_FILTER_GROUPSET2_1, BEAUTYCAM_FILTER_GROUPSET2_2, BEAUTYCAM_FILTER_GROUPSET2_3
		, BEAUTYCAM_FILTER_GROUPSET3_1, BEAUTYCAM_FILTER_GROUPSET3_2, BEAUTYCAM_FILTER_GROUPSET3_3
		, BEAUTYCAM_FILTER_GROUPSET4_1, BEAUTYCAM_FILTER_GROUPSET4_2, BEAUTYCAM_FILTER_GROUPSET4_4
		, BEAUTYCAM_FILTER_GROUPSET_END,

		/**
		 * No case exists for any of the five named constants here, so each returns null from
		 * createFilter().
		 */
		BEAUTYCAM_FILTER_ASSORTED_BEGIN
		, BEAUTYCAM_FILTER_ASSORTED_Lavender, BEAUTYCAM_FILTER_ASSORTED_Lomo, BEAUTYCAM_FILTER_ASSORTED_Softpink
		, BEAUTYCAM_FILTER_ASSORTED_Exposed, BEAUTYCAM_FILTER_ASSORTED_BeachBlue_dusk
		, BEAUTYCAM_FILTER_ASSORTED_END,

		/**
		 * The four numbered VINTANGE constants have no case and return null from createFilter().
		 */
		BEAUTYCAM_FILTER_VINTANGE_BEGIN
		, BEAUTYCAM_FILTER_VINTANGE_1, BEAUTYCAM_FILTER_VINTANGE_2, BEAUTYCAM_FILTER_VINTANGE_3, BEAUTYCAM_FILTER_VINTANGE_4
		, BEAUTYCAM_FILTER_VINTANGE_END,

		/**
		 * None of COLORLEAK_1 to _8 has a case, so every one of them yields null from
		 * createFilter().
		 */
		BEAUTYCAM_FILTER_COLORLEAK_BEGIN
		, BEAUTYCAM_FILTER_COLORLEAK_1, BEAUTYCAM_FILTER_COLORLEAK_2, BEAUTYCAM_FILTER_COLORLEAK_3, BEAUTYCAM_FILTER_COLORLEAK_4
		, BEAUTYCAM_FILTER_COLORLEAK_5, BEAUTYCAM_FILTER_COLORLEAK_6, BEAUTYCAM_FILTER_COLORLEAK_7, BEAUTYCAM_FILTER_COLORLEAK_8
		, BEAUTYCAM_FILTER_COLORLEAK_END,

		/**
		 * Only SELECTIVECOLOR_20 has a case; the other sixteen numbered constants here yield null.
		 * The suffixes skip 4, 9 and 17, so a suffix is not an offset from the BEGIN marker.
		 */
		BEAUTYCAM_FILTER_SELECTIVECOLOR_BEGIN
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_1, BEAUTYCAM_FILTER_SELECTIVECOLOR_2, BEAUTYCAM_FILTER_SELECTIVECOLOR_3
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_5, BEAUTYCAM_FILTER_SELECTIVECOLOR_6, BEAUTYCAM_FILTER_SELECTIVECOLOR_7
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_8, BEAUTYCAM_FILTER_SELECTIVECOLOR_10, BEAUTYCAM_FILTER_SELECTIVECOLOR_11
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_12, BEAUTYCAM_FILTER_SELECTIVECOLOR_13, BEAUTYCAM_FILTER_SELECTIVECOLOR_14
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_15, BEAUTYCAM_FILTER_SELECTIVECOLOR_16, BEAUTYCAM_FILTER_SELECTIVECOLOR_18
		, BEAUTYCAM_FILTER_SELECTIVECOLOR_19, BEAUTYCAM_FILTER_SELECTIVECOLOR_20, BEAUTYCAM_FILTER_SELECTIVECOLOR_END,

		/**
		 * Both numbered constants have cases that build a PhotoFilter: _1 with 0.5 per color
		 * channel and 0.7 as the fourth value, _2 with all four values zero.
		 */
		BEAUTYCAM_FILTER_BLACKWHITE_BEGIN
		, BEAUTYCAM_FILTER_BLACKWHITE_1, BEAUTYCAM_FILTER_BLACKWHITE_2
		, BEAUTYCAM_FILTER_BLACKWHITE_END,

		/**
		 * Each of the twenty named tints between these markers has a case that builds a
		 * PhotoFilter from one fixed four-value color.
		 */
		BEAUTYCAM_FILTER_PHOTOFILTER_BEGIN
		, BEAUTYCAM_FILTER_PHOTOFILTER_Red, BEAUTYCAM_FILTER_PHOTOFILTER_DeepRed, BEAUTYCAM_FILTER_PHOTOFILTER_Green
		, BEAUTYCAM_FILTER_PHOTOFILTER_Blue, BEAUTYCAM_FILTER_PHOTOFILTER_DeepBlue, BEAUTYCAM_FILTER_PHOTOFILTER_Yellow
		, BEAUTYCAM_FILTER_PHOTOFILTER_DeepYellow, BEAUTYCAM_FILTER_PHOTOFILTER_Violet, BEAUTYCAM_FILTER_PHOTOFILTER_Magenta
		, BEAUTYCAM_FILTER_PHOTOFILTER_Sepia, BEAUTYCAM_FILTER_PHOTOFILTER_Cyan, BEAUTYCAM_FILTER_PHOTOFILTER_Orange
		, BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter1, BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter2
		, BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter3, BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter1
		, BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter2, BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter3
		, BEAUTYCAM_FILTER_PHOTOFILTER_DeepEmerald, BEAUTYCAM_FILTER_PHOTOFILTER_UnderWater
		, BEAUTYCAM_FILTER_PHOTOFILTER_END,

		/**
		 * Every constant between these markers has a case except BEAUTYCAM_FILTER_LUT_TEST_B612,
		 * which yields null. Each case builds a LookupFilter from one lookup asset plus the
		 * skin-tone bitmap.
		 */
		BEAUTYCAM_FILTER_LUT_BEGIN
		, BEAUTYCAM_FILTER_LUT_LIANGBAI, BEAUTYCAM_FILTER_LUT_MENGLONG, BEAUTYCAM_FILTER_LUT_TIANMI, BEAUTYCAM_FILTER_LUT_ABAO
		, BEAUTYCAM_FILTER_LUT_ABAO_EARTH, BEAUTYCAM_FILTER_LUT_ABAO_FAIR, BEAUTYCAM_FILTER_LUT_ABAO_LIBRA, BEAUTYCAM_FILTER_LUT_XIARI
		, BEAUTYCAM_FILTER_LUT_QINGXIN, BEAUTYCAM_FILTER_LUT_QINGSHUANG, BEAUTYCAM_FILTER_LUT_LIANGLI, BEAUTYCAM_FILTER_LUT_XIAOQINGXIN
		, BEAUTYCAM_FILTER_LUT_LUANFENG, BEAUTYCAM_FILTER_LUT_JINGMI, BEAUTYCAM_FILTER_LUT_HEIBAI, BBEAUTYCAM_FILTER_LUT_UNA
		, BEAUTYCAM_FILTER_LUT_TEST_01, BEAUTYCAM_FILTER_LUT_TEST_02, BEAUTYCAM_FILTER_LUT_TEST_03, BEAUTYCAM_FILTER_LUT_TEST_04
		, BEAUTYCAM_FILTER_LUT_TEST_05, BEAUTYCAM_FILTER_LUT_TEST_06, BEAUTYCAM_FILTER_LUT_DREAM, BEAUTYCAM_FILTER_LUT_ROSY
		, BEAUTYCAM_FILTER_LUT_Angel, BEAUTYCAM_FILTER_LUT_Gorgeous, BEAUTYCAM_FILTER_LUT_HK, BEAUTYCAM_FILTER_LUT_PINK
		, BEAUTYCAM_FILTER_LUT_TOKYO, BEAUTYCAM_FILTER_LUT_TEST_B612, BEAUTYCAM_FILTER_LUT_B612_01, BEAUTYCAM_FILTER_LUT_B612_02
		, BEAUTYCAM_FILTER_LUT_B612_03, BEAUTYCAM_FILTER_LUT_B612_04, BEAUTYCAM_FILTER_LUT_B612_05, BEAUTYCAM_FILTER_LUT_B612_06
		, BEAUTYCAM_FILTER_LUT_B612_07, BEAUTYCAM_FILTER_LUT_B612_08, BEAUTYCAM_FILTER_LUT_B612_09, BEAUTYCAM_FILTER_LUT_B612_10
		, BEAUTYCAM_FILTER_LUT_END,

		/**
		 * These NEW constants sit outside any BEGIN/END pair. NEW_0 to NEW_12 load
		 * customfilters/-lookup-N.png, where N is the constant's suffix, each with the skin-tone
		 * bitmap.
		 */
		BEAUTYCAM_FILTER_LUT_NEW_0, BEAUTYCAM_FILTER_LUT_NEW_1, BEAUTYCAM_FILTER_LUT_NEW_2, BEAUTYCAM_FILTER_LUT_NEW_3,
		BEAUTYCAM_FILTER_LUT_NEW_4, BEAUTYCAM_FILTER_LUT_NEW_5, BEAUTYCAM_FILTER_LUT_NEW_6, BEAUTYCAM_FILTER_LUT_NEW_7,
		BEAUTYCAM_FILTER_LUT_NEW_8, BEAUTYCAM_FILTER_LUT_NEW_9, BEAUTYCAM_FILTER_LUT_NEW_10, BEAUTYCAM_FILTER_LUT_NEW_11,

		/**
		 * The three WHITE constants load -lookup-white1 to -lookup-white3 in the same way as the
		 * numbered NEW lookups.
		 */
		BEAUTYCAM_FILTER_LUT_NEW_12, BEAUTYCAM_FILTER_LUT_NEW_WHITE1,
		BEAUTYCAM_FILTER_LUT_NEW_WHITE2,BEAUTYCAM_FILTER_LUT_NEW_WHITE3,


		/**
		 * GRACE, AZURE, SKY and GLOAM have no case and yield null. LOMO and OLDTIME build a
		 * LookupBlendFilter, the two OLDFILM constants a TextureBlendFilter, and every LIGHT
		 * constant a LookupBlendFilter over filter0021.png.
		 */
		BEAUTYCAM_FILTER_LOMO, BEAUTYCAM_FILTER_OLDTIME, BEAUTYCAM_FILTER_OLDFILM, BEAUTYCAM_FILTER_OLDFILM_2, BEAUTYCAM_FILTER_GRACE
		, BEAUTYCAM_FILTER_AZURE, BEAUTYCAM_FILTER_SKY, BEAUTYCAM_FILTER_GLOAM, BEAUTYCAM_FILTER_LIGHT_Beam
		, BEAUTYCAM_FILTER_LIGHT_Sunshine, BEAUTYCAM_FILTER_LIGHT_Glass, BEAUTYCAM_FILTER_LIGHT_Firework
		, BEAUTYCAM_FILTER_LIGHT_Disco, BEAUTYCAM_FILTER_LIGHT_Galaxy, BEAUTYCAM_FILTER_LIGHT_7
		, BEAUTYCAM_FILTER_LIGHT_City, BEAUTYCAM_FILTER_LIGHT_Novel, BEAUTYCAM_FILTER_LIGHT_Poem
		, BEAUTYCAM_FILTER_LIGHT_Flower, BEAUTYCAM_FILTER_LIGHT_Texture, BEAUTYCAM_FILTER_LIGHT_11
		, BEAUTYCAM_FILTER_LIGHT_Ink, BEAUTYCAM_FILTER_LIGHT_13
		,

		/**
		 * The eighteen LUT constants from ZhongXingHuang to Chaplin each have a lookup case with
		 * the skin-tone bitmap. In the FIXSIZE group that follows, every PIP constant builds a
		 * frame filter, and the FASHION names skip _11. BEAUTYCAM_FILTER_GAUSSIANBLUR has no case,
		 * while BEAUTYCAM_FILTER_VIGNETEE_GAUSSIANBLUR builds a GaussianVignetteFilter.
		 */
		BEAUTYCAM_FILTER_LUT_ZhongXingHuang, BEAUTYCAM_FILTER_LUT_ShenHuiDu
		, BEAUTYCAM_FILTER_LUT_HuiZongHong, BEAUTYCAM_FILTER_LUT_HuiPiSe, BEAUTYCAM_FILTER_LUT_HuiLanZong
		, BEAUTYCAM_FILTER_LUT_HuangQingZi, BEAUTYCAM_FILTER_LUT_BaoFengSha, BEAUTYCAM_FILTER_LUT_WuMingXi
		, BEAUTYCAM_FILTER_LUT_HappyTogether, BEAUTYCAM_FILTER_LUT_Blooming, BEAUTYCAM_FILTER_LUT_BlueMoon
		, BEAUTYCAM_FILTER_LUT_Champagne, BEAUTYCAM_FILTER_LUT_Dramatic, BEAUTYCAM_FILTER_LUT_Lonely
		, BEAUTYCAM_FILTER_LUT_MoonRise,BEAUTYCAM_FILTER_LUT_Paparazzi, BEAUTYCAM_FILTER_LUT_Smokey
		, BEAUTYCAM_FILTER_LUT_Chaplin

		, BEAUTYCAM_FILTER_FIXSIZE_BEGIN
		, BEAUTYCAM_FILTER_PIP_LOVE_0, BEAUTYCAM_FILTER_PIP_LOVE_1, BEAUTYCAM_FILTER_PIP_LOVE_2, BEAUTYCAM_FILTER_PIP_LOVE_3
		, BEAUTYCAM_FILTER_PIP_LOVE_4, BEAUTYCAM_FILTER_PIP_LOVE_5, BEAUTYCAM_FILTER_PIP_LOVE_6, BEAUTYCAM_FILTER_PIP_LOVE_7
		, BEAUTYCAM_FILTER_PIP_LOVE_8, BEAUTYCAM_FILTER_PIP_LOVE_9, BEAUTYCAM_FILTER_PIP_LOVE_10, BEAUTYCAM_FILTER_PIP_LOVE_11
		, BEAUTYCAM_FILTER_PIP_LOVE_12, BEAUTYCAM_FILTER_PIP_LOVE_13

		, BEAUTYCAM_FILTER_PIP_FASHION_0, BEAUTYCAM_FILTER_PIP_FASHION_1, BEAUTYCAM_FILTER_PIP_FASHION_2, BEAUTYCAM_FILTER_PIP_FASHION_3
		, BEAUTYCAM_FILTER_PIP_FASHION_4, BEAUTYCAM_FILTER_PIP_FASHION_5, BEAUTYCAM_FILTER_PIP_FASHION_6, BEAUTYCAM_FILTER_PIP_FASHION_7
		, BEAUTYCAM_FILTER_PIP_FASHION_8, BEAUTYCAM_FILTER_PIP_FASHION_9, BEAUTYCAM_FILTER_PIP_FASHION_10, BEAUTYCAM_FILTER_PIP_FASHION_12

		, BEAUTYCAM_FILTER_PIP_FUNNY_1, BEAUTYCAM_FILTER_PIP_FUNNY_2, BEAUTYCAM_FILTER_PIP_FUNNY_3, BEAUTYCAM_FILTER_PIP_FUNNY_4
		, BEAUTYCAM_FILTER_PIP_FUNNY_5, BEAUTYCAM_FILTER_PIP_FUNNY_6, BEAUTYCAM_FILTER_PIP_FUNNY_7, BEAUTYCAM_FILTER_PIP_FUNNY_8
		, BEAUTYCAM_FILTER_PIP_FUNNY_9, BEAUTYCAM_FILTER_PIP_FUNNY_10, BEAUTYCAM_FILTER_PIP_FUNNY_11


		, BEAUTYCAM_FILTER_FIXSIZE_END, BEAUTYCAM_FILTER_GAUSSIANBLUR
		, BEAUTYCAM_FILTER_VIGNETEE_GAUSSIANBLUR,
		
		/**
		 * LOOKUP_0 to LOOKUP_12 load customfilters/lookupN.png, with N equal to the suffix, and
		 * pass the skin-tone bitmap as well.
		 */
		BEAUTYCAM_FILTER_LOOKUP_0,BEAUTYCAM_FILTER_LOOKUP_1,BEAUTYCAM_FILTER_LOOKUP_2,BEAUTYCAM_FILTER_LOOKUP_3,
		BEAUTYCAM_FILTER_LOOKUP_4,BEAUTYCAM_FILTER_LOOKUP_5,BEAUTYCAM_FILTER_LOOKUP_6,BEAUTYCAM_FILTER_LOOKUP_7,
		BEAUTYCAM_FILTER_LOOKUP_8,BEAUTYCAM_FILTER_LOOKUP_9,BEAUTYCAM_FILTER_LOOKUP_10,BEAUTYCAM_FILTER_LOOKUP_11,
		BEAUTYCAM_FILTER_LOOKUP_12,
		/**
		 * These load lookup_white1 to lookup_white3. The underscore makes them different assets
		 * from the -lookup-white files used by the LUT_NEW_WHITE constants.
		 */
		BEAUTYCAM_FILTER_LOOKUP_WHITE1,BEAUTYCAM_FILTER_LOOKUP_WHITE2,BEAUTYCAM_FILTER_LOOKUP_WHITE3,

		/**
		 * These eleven constants each load one customfilters asset and pass null for the second
		 * bitmap, so loadSkinToneLut() is never called for them.
		 */
		ENSTYLE_FILTER_PINK1,ENSTYLE_FILTER_PINK2, ENSTYLE_FILTER_PINK3, ENSTYLE_FILTER_PINK4, ENSTYLE_FILTER_PINK5, 
		ENSTYLE_FILTER_NY,  ENSTYLE_FILTER_SEA_OF_LOVE,ENSTYLE_FILTER_TOKYO, ENSTYLE_FILTER_HK, ENSTYLE_FILTER_ROMAN, ENSTYLE_FILTER_SEOUL,

		/**
		 * Each palette group has twelve constants, and each constant maps to one paletteFilter
		 * asset with null as the second bitmap. Paris and PinkMoon share seven files: 59, 165,
		 * 166, 167, 171, 173 and 193.
		 */
		Paris_FILTER_01,Paris_FILTER_02,Paris_FILTER_03, Paris_FILTER_04, Paris_FILTER_05, Paris_FILTER_06,
		Paris_FILTER_07, Paris_FILTER_08,Paris_FILTER_09, Paris_FILTER_10, Paris_FILTER_11, Paris_FILTER_12,
		/**
		 * Tokyo_01 to _04 and _07 to _10 use files 174 to 181 in order; _05, _06, _11 and _12 use
		 * 182, 164, 4 and 42.
		 */
		Tokyo_FILTER_01,Tokyo_FILTER_02,Tokyo_FILTER_03, Tokyo_FILTER_04, Tokyo_FILTER_05, Tokyo_FILTER_06,
		Tokyo_FILTER_07, Tokyo_FILTER_08,Tokyo_FILTER_09, Tokyo_FILTER_10, Tokyo_FILTER_11, Tokyo_FILTER_12,
		/**
		 * Wedding_01 to _04 use 183 to 186 and _06 to _10 use 187 to 191; _05 uses 192, and _11
		 * and _12 use 12 and 17.
		 */
		Wedding_FILTER_01,Wedding_FILTER_02,Wedding_FILTER_03, Wedding_FILTER_04, Wedding_FILTER_05, Wedding_FILTER_06,
		Wedding_FILTER_07, Wedding_FILTER_08,Wedding_FILTER_09, Wedding_FILTER_10, Wedding_FILTER_11, Wedding_FILTER_12,
		/**
		 * The odd PinkMoon constants from _01 to _09 use 215 to 219, and _11 uses 193. The even
		 * ones reuse files that other groups also load.
		 */
		PinkMoon_Filter_01,PinkMoon_Filter_02,PinkMoon_Filter_03, PinkMoon_Filter_04, PinkMoon_Filter_05, PinkMoon_Filter_06,
		PinkMoon_Filter_07, PinkMoon_Filter_08,PinkMoon_Filter_09, PinkMoon_Filter_10, PinkMoon_Filter_11, PinkMoon_Filter_12,
		/**
		 * Summer_01 uses 194, Summer_02 uses 182, and _03 to _12 use 195 to 204 in order.
		 */
		Summer_FILTER_01,Summer_FILTER_02,Summer_FILTER_03, Summer_FILTER_04, Summer_FILTER_05, Summer_FILTER_06,
		Summer_FILTER_07, Summer_FILTER_08,Summer_FILTER_09, Summer_FILTER_10, Summer_FILTER_11, Summer_FILTER_12,
		/**
		 * HK_01 to _08 use 205 to 212 in order, _09 and _10 use 152 and 87, and _11 and _12 use
		 * 213 and 214.
		 */
		HK_FILTER_01,HK_FILTER_02,HK_FILTER_03, HK_FILTER_04, HK_FILTER_05, HK_FILTER_06,
		HK_FILTER_07, HK_FILTER_08,HK_FILTER_09, HK_FILTER_10, HK_FILTER_11, HK_FILTER_12,
		/**
		 * NAVY_01 to _12 use 220 to 231, one file each in order, and no other case loads those
		 * files.
		 */
		NAVY_FILTER_01,NAVY_FILTER_02,NAVY_FILTER_03, NAVY_FILTER_04, NAVY_FILTER_05, NAVY_FILTER_06,
		NAVY_FILTER_07, NAVY_FILTER_08,NAVY_FILTER_09, NAVY_FILTER_10, NAVY_FILTER_11, NAVY_FILTER_12,

		/**
		 * The ten TWINKLE constants load only files that other palette cases also load. 59 appears
		 * three times and 165 twice within this group alone.
		 */
		TWINKLE_FILTER_01,TWINKLE_FILTER_02,TWINKLE_FILTER_03, TWINKLE_FILTER_04, TWINKLE_FILTER_05,
		TWINKLE_FILTER_06, TWINKLE_FILTER_07, TWINKLE_FILTER_08,TWINKLE_FILTER_09, TWINKLE_FILTER_10,
		/**
		 * BOKEH_04 and _05 both load 182.png with a null second bitmap, so those two constants
		 * build their filters the same way.
		 */
		BOKEH_FILTER_01, BOKEH_FILTER_02,BOKEH_FILTER_03, BOKEH_FILTER_04, BOKEH_FILTER_05, BOKEH_FILTER_06, BOKEH_FILTER_07,
		/**
		 * NEON_01 and _04 load 234 and 238, which no other paletteFilter case loads. _02, _03 and
		 * _05 reuse 193, 180 and 178.
		 */
		NEON_FILTER_01, NEON_FILTER_02, NEON_FILTER_03, NEON_FILTER_04, NEON_FILTER_05,
		/**
		 * RAINBOW_01 and _02 load 59 and 165, the same files as Paris_01 and Paris_02.
		 */
		RAINBOW_FILTER_01, RAINBOW_FILTER_02,

		/**
		 * CHERRY_01 to _20 load 242 to 261, one file per constant in order.
		 */
		CHERRY_FILTER_01, CHERRY_FILTER_02, CHERRY_FILTER_03, CHERRY_FILTER_04, CHERRY_FILTER_05,
		CHERRY_FILTER_06, CHERRY_FILTER_07, CHERRY_FILTER_08, CHERRY_FILTER_09, CHERRY_FILTER_10,
		CHERRY_FILTER_11, CHERRY_FILTER_12, CHERRY_FILTER_13, CHERRY_FILTER_14, CHERRY_FILTER_15,
		CHERRY_FILTER_16, CHERRY_FILTER_17, CHERRY_FILTER_18, CHERRY_FILTER_19, CHERRY_FILTER_20,

		/**
		 * Each lily asset name starts with its constant's number and an underscore, for example
		 * 6_79.png for LILY_FILTER_06.
		 */
		LILY_FILTER_01, LILY_FILTER_02, LILY_FILTER_03, LILY_FILTER_04, LILY_FILTER_05,
		LILY_FILTER_06, LILY_FILTER_07, LILY_FILTER_08, LILY_FILTER_09, LILY_FILTER_10,
		LILY_FILTER_11, LILY_FILTER_12, LILY_FILTER_13, LILY_FILTER_14, LILY_FILTER_15,
		LILY_FILTER_16, LILY_FILTER_17, LILY_FILTER_18, LILY_FILTER_19, LILY_FILTER_20,




		/**
		 * BEAUTYCAM_FILTER_TYPE_UNKNOWN has no case, so createFilter() returns null for it just as
		 * for a marker. Because it is the last constant, adding constants above it moves its
		 * ordinal.
		 */
		BEAUTYCAM_FILTER_TYPE_UNKNOWN
	}
	/**
	 * Liquify kinds. createFilter() does not accept them.
	 */
	public enum LiquifyType
	{
		/**
		 * Four constants with ordinals 0 to 3 in this order. Nothing in this class reads them.
		 */
		LIQUIFY_FILTER_BULGE, LIQUIFY_FILTER_PINCH, LIQUIFY_FILTER_STRETCH, LIQUIFY_FILTER_SWIRL
	}


	/**
	 * Decodes a bundled asset as ARGB_8888, which takes 4 bytes per pixel. For example, a 612x612
	 * frame needs 612 * 612 * 4 = 1,498,176 bytes. Any exception, including one from a null
	 * context or a null path, ends in a null return instead of propagating.
	 */
	public static Bitmap loadAssetBitmap(Context context, String asset)
	{
		// Declared before the try so the stream opened inside the try can be closed there after
		// decoding.
		InputStream is = null;
		// Stays null unless decodeStream finishes, which gives the method its null-on-failure
		// result.
		Bitmap bitmap = null;
		// A fresh Options object for each call, so settings from one decode never carry over to
		// the next.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inScaled off, decoding never rescales the image for screen density. The pixel
		// rectangles given to the frame blends depend on the image keeping its stored size.
		opt.inScaled = false;

		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		try {
			is = context.getAssets().open(asset);
			// decodeStream returns null rather than throwing when the data cannot be decoded, so
			// that case also ends as null here.
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			// If close() throws, the catch below takes the exception after bitmap has been
			// assigned, so the decoded image is still returned.
			is.close();
		} catch (Exception e) {
			// a missing or unreadable asset yields null
		}
		
		// Either the decoded image or null. The callers in createFilter() pass it on without
		// checking.
		return bitmap;
	}
	
	/**
	 * Builds a new filter on every call and caches nothing, so each call decodes its bitmaps
	 * again. It returns null when type or context is null. It also returns null for every constant
	 * without a case, which includes all BEGIN and END markers and BEAUTYCAM_FILTER_TYPE_UNKNOWN.
	 * A missing asset does not stop construction: loadAssetBitmap() returns null, and that null
	 * goes to the filter as is. Every filter built here must be assignable to BaseFilter.
	 */
	public static BaseFilter createFilter(Context context, FilterType type)
	{		
		// Switching on a null enum throws NullPointerException, so a null type has to be caught
		// before the switch. A null context would reach loadSkinToneLut(), where
		// getExternalFilesDir has no try block around it.
		if (type == null || context == null)
			return null;

		// Stays null for any constant the switch does not handle. Each handled case assigns it
		// once and then breaks.
		BaseFilter filter = null;

		// Each case is a braced block ending in break, so no case falls through to the next, and
		// locals such as blend, maskFilter or filter2 can reuse their names from case to case.
		switch (type) 
		{
			// SoftenFilter receives the decoded customfilters/vignette-light1.jpg, or null if that
			// asset cannot be loaded.
			case BEAUTYCAM_FILTER_SOFTEN:  {
				filter = new SoftenFilter(loadAssetBitmap(context, "customfilters/vignette-light1.jpg"));
			}break;
			case BEAUTYCAM_FILTER_LOOKUPTABLE: {
				// This form gets no bitmap arguments.
				filter = new LookupFilter();
			}break;
			// Java evaluates the arguments left to right, so the lookup asset is decoded before
			// loadSkinToneLut() runs. The lookup image goes first and the skin-tone bitmap second,
			// the same order as in every two-argument LookupFilter here.
			case BEAUTYCAM_FILTER_LUT_ZhongXingHuang: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0027.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ShenHuiDu: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/shenhuidu.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HuiZongHong: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/huizonghong.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HuiPiSe: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0026.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HuiLanZong: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0028.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HuangQingZi: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/huangqingzi.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_BaoFengSha: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0029.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_WuMingXi: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/wumingxi.png"),loadSkinToneLut(context));
			}break;



			// HappyTogether through Chaplin follow the same pattern, each with its own
			// customfilters asset. None of these ten files is loaded by any other case in
			// createFilter().
			case BEAUTYCAM_FILTER_LUT_HappyTogether: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0005.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Blooming: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0014.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_BlueMoon: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0003.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Champagne: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0011.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Dramatic: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0004.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Lonely: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0007.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_MoonRise: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/moonrise.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Paparazzi: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0031.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Smokey: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0030.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Chaplin: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0024.png"),loadSkinToneLut(context));
			}break;




			// Picture-in-picture frames: frame image and its mask region
			case BEAUTYCAM_FILTER_PIP_LOVE_0: {
				// The frame art fills a 612x612 destination. maskRect uses the same pixel space as
				// Rect(left, top, right, bottom). For love0 that gives 516 - 74 = 442 pixels wide
				// and 502 - 124 = 378 tall. Every frame case calls setFrame with both bitmaps and
				// rects before ifNeedInit().
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love0/love0.png");
				// Every frame case, the test case included, uses this same destination: 612 - 0 =
				// 612 pixels wide and 612 - 0 = 612 tall, starting at the origin.
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love0/love0_mask.png");
				Rect maskRect = new Rect(74, 124, 516, 502);
				// All frame cases pass 1.0f to this constructor, and none of them varies it.
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				// In every case that calls ifNeedInit(), the call comes after setFrame(), so the
				// frame bitmap, mask and both rects are already set when it runs.
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_1: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love1/love1.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love1/love1_mask.png");
				// Worked size: 541 - 61 = 480 wide and 528 - 152 = 376 tall, so this mask is wider
				// than it is tall.
				Rect maskRect = new Rect(61, 152, 541, 528);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_2: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love2/love2.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love2/love2_mask.png");
				// Here the mask is taller than wide: 532 - 155 = 377 by 561 - 88 = 473.
				Rect maskRect = new Rect(155, 88, 532, 561);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_3: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love3/love3.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love3/love3_mask.png");
				// 478 - 92 = 386 wide and 516 - 30 = 486 tall, starting only 30 pixels below the
				// top of the destination.
				Rect maskRect = new Rect(92, 30, 478, 516);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_4: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love4/love4.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love4/love4_mask.png");
				Rect maskRect = new Rect(116, 158, 489, 521);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_5: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love5/love5.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love5/love5_mask.png");
				// The top is 0, so this mask touches the upper edge. It is 610 - 147 = 463 wide
				// and 461 - 0 = 461 tall.
				Rect maskRect = new Rect(147, 0, 610, 461);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_6: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love6/love6.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love6/love6_mask.png");
				// One of the smaller love masks: 557 - 226 = 331 by 349 - 72 = 277, about 54% of
				// the destination width.
				Rect maskRect = new Rect(226, 72, 557, 349);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_7: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love7/love7.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love7/love7_mask.png");
				Rect maskRect = new Rect(117, 113, 606, 532);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_8: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love8/love8.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love8/love8_mask.png");
				Rect maskRect = new Rect(77, 40, 457, 414);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_9: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love9/love9.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love9/love9_mask.png");
				// 578 - 41 = 537 wide, about 88% of the 612-pixel width, and 542 - 96 = 446 tall.
				Rect maskRect = new Rect(41, 96, 578, 542);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_10: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love10/love10.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love10/love10_mask.png");
				Rect maskRect = new Rect(119, 208, 450, 567);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_11: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love11/love11.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love11/love11_mask.png");
				// 507 - 44 = 463 wide and 593 - 75 = 518 tall, ending 19 pixels above the bottom.
				Rect maskRect = new Rect(44, 75, 507, 593);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_12: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love12/love12.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love12/love12_mask.png");
				Rect maskRect = new Rect(64, 89, 578, 523);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_LOVE_13: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/love/love13/love13.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/love/love13/love13_mask.png");
				// Nearly square: 463 - 153 = 310 wide and 415 - 107 = 308 tall.
				Rect maskRect = new Rect(153, 107, 463, 415);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;

			case BEAUTYCAM_FILTER_PIP_FASHION_0: {
				// The fashion and funny folders use the fixed names fashion.png/fashion_mask.png
				// and funny.png/funny_mask.png, with the number only in the folder name, while
				// each love folder repeats its number in the file names.
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion0/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion0/fashion_mask.png");
				// The right edge is 612, the destination width, so the mask reaches the right
				// side: 612 - 205 = 407 wide and 609 - 0 = 609 tall.
				Rect maskRect = new Rect(205, 0, 612, 609);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_1: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion1/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion1/fashion_mask.png");
				Rect maskRect = new Rect(59, 125, 505, 454);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_2: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion2/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion2/fashion_mask.png");
				// A wide strip: 584 - 33 = 551 wide, about 90% of the width, and 437 - 159 = 278
				// tall, about 45% of the height.
				Rect maskRect = new Rect(33, 159, 584, 437);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_3: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion3/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion3/fashion_mask.png");
				Rect maskRect = new Rect(148, 49, 596, 480);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_4: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion4/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion4/fashion_mask.png");
				Rect maskRect = new Rect(93, 44, 499, 447);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_5: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion5/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion5/fashion_mask.png");
				// 451 - 90 = 361 wide and 541 - 61 = 480 tall, a portrait-shaped mask.
				Rect maskRect = new Rect(90, 61, 451, 541);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_6: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion6/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion6/fashion_mask.png");
				Rect maskRect = new Rect(40, 48, 525, 489);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_7: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion7/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion7/fashion_mask.png");
				Rect maskRect = new Rect(92, 0, 613, 377);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_8: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion8/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion8/fashion_mask.png");
				// Starts at the left edge and spans the full height: 410 - 0 = 410 wide by 612 - 0
				// = 612 tall.
				Rect maskRect = new Rect(0, 0, 410, 612);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_9: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion9/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion9/fashion_mask.png");
				Rect maskRect = new Rect(97, 160, 448, 579);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_10: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion10/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion10/fashion_mask.png");
				// Also full height, 612 tall, and 533 - 113 = 420 wide, with 113 and 79 pixels
				// left over on either side.
				Rect maskRect = new Rect(113, 0, 533, 612);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FASHION_12: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/fashion/fashion12/fashion.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/fashion/fashion12/fashion_mask.png");
				Rect maskRect = new Rect(64, 76, 546, 551);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;

			case BEAUTYCAM_FILTER_PIP_FUNNY_1: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny1/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny1/funny_mask.png");
				// 386 - 27 = 359 wide and 452 - 132 = 320 tall, offset toward the left side.
				Rect maskRect = new Rect(27, 132, 386, 452);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_2: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny2/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny2/funny_mask.png");
				// A square mask: 478 - 92 = 386 on both sides, because 479 - 93 is also 386.
				Rect maskRect = new Rect(92, 93, 478, 479);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_3: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny3/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny3/funny_mask.png");
				// The bottom is 612, so this mask reaches the lower edge: 572 - 37 = 535 wide and
				// 612 - 121 = 491 tall.
				Rect maskRect = new Rect(37, 121, 572, 612);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_4: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny4/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny4/funny_mask.png");
				// Square again, 454 - 123 = 331 by 477 - 146 = 331.
				Rect maskRect = new Rect(123, 146, 454, 477);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_5: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny5/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny5/funny_mask.png");
				// Square, 524 - 117 = 407 by 465 - 58 = 407.
				Rect maskRect = new Rect(117, 58, 524, 465);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_6: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny6/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny6/funny_mask.png");
				// A narrow mask: 389 - 152 = 237 wide and 500 - 153 = 347 tall.
				Rect maskRect = new Rect(152, 153, 389, 500);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_7: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny7/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny7/funny_mask.png");
				Rect maskRect = new Rect(154, 158, 587, 586);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_8: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny8/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny8/funny_mask.png");
				// The smallest square here: 447 - 163 = 284 by 471 - 187 = 284.
				Rect maskRect = new Rect(163, 187, 447, 471);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_9: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny9/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny9/funny_mask.png");
				Rect maskRect = new Rect(175, 122, 470, 514);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_10: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny10/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny10/funny_mask.png");
				// 487 - 120 = 367 wide and 498 - 88 = 410 tall.
				Rect maskRect = new Rect(120, 88, 487, 498);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_PIP_FUNNY_11: {
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/funny/funny11/funny.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/funny/funny11/funny_mask.png");
				// 529 - 60 = 469 wide and 472 - 119 = 353 tall.
				Rect maskRect = new Rect(60, 119, 529, 472);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				blend.ifNeedInit();
				filter = blend;
			} break;

			case BEAUTYCAM_FILTER_MF1: {
				// MF1 to MF9 differ only in the index passed to setBeautyLevel, which matches the
				// number in the constant name. Each case decodes the skin-tone bitmap from
				// loadSkinToneLut() again.
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				// setBeautyLevel is called once, right after construction, and the filter is
				// returned with no other setter.
				maskFilter.setBeautyLevel(1);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF2: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(2);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF3: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(3);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF4: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(4);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF5: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(5);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF6: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(6);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF7: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(7);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF8: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(8);
				filter = maskFilter;
			} break;
			case BEAUTYCAM_FILTER_MF9: {
				SkinBeautyFilter maskFilter = new SkinBeautyFilter(loadSkinToneLut(context));
				maskFilter.setBeautyLevel(9);
				filter = maskFilter;
			} break;

			// The mask here spans 335 - 59 = 276 by 612 - 30 = 582. Unlike the PIP frame cases,
			// this case returns without calling ifNeedInit().
			case BEAUTYCAM_FILTER_PIPCAMERA_TEST:
				{
				Bitmap bitmap = loadAssetBitmap(context, "pipFrame/bottle.png");
				Rect dstRect = new Rect(0, 0, 612, 612);
				Bitmap mask = loadAssetBitmap(context, "pipFrame/bottle_mask.png");
				Rect maskRect = new Rect(59, 30, 335, 612);
				PipFrameFilter blend = new PipFrameFilter(1.0f);
				blend.setFrame(bitmap, dstRect, mask, maskRect);
				filter = blend;
			} break;
			// BlendPresetFilter is built with no arguments and no setter calls, so it keeps
			// whatever defaults its class sets.
			case BEAUTYCAM_FILTER_BLEND: {
				filter = new BlendPresetFilter();
			} break;
			case BEAUTYCAM_FILTER_LOMO: {
				// The same asset is decoded twice, once for setBlendBitmap and once for
				// setBlendArea, so two separate Bitmaps are held by one filter.
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/lookup_classiclomo.png"));
				// The overlay is set before the blend mode and the area, the same order every
				// blend case here uses.
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/lomoclassic.jpg"));
				blend.setBlendMode(BlendModes.BlendModeMultiply);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/lomoclassic.jpg"));
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_OLDTIME: {
				// Same steps as LOMO with a different lookup and overlay. Neither LOMO nor OLDTIME
				// calls setMixture, so both keep the opacity the filter starts with.
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/lookup_earlybird.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/earlybird_mask.png"));
				blend.setBlendMode(BlendModes.BlendModeMultiply);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/earlybird_mask.png"));
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_OLDFILM: {
				// The no-argument constructor uses BLEND_FRAGMENT_SHADER, so this filter runs no
				// color lookup and only combines the input with the overlay.
				TextureBlendFilter blend = new TextureBlendFilter();
				// setBlendBitmap only stores the bitmap and resets the texture handle to -1; the
				// upload happens on the first draw in onDrawArraysPre(). If the asset is missing,
				// blendBitmap is null, hasBlend is sent as 0, and the input is drawn without the
				// overlay.
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/oldphoto.jpg"));
				// With multiply mode, the shader mixes base toward blendColor(base, overlay, mode)
				// by overlay.a * mixture. A JPEG overlay decodes with full alpha, so at mixture 1
				// the blended color fully replaces the base before the final intensity mix.
				blend.setBlendMode(BlendModes.BlendModeMultiply);
				// TextureBlendFilter keeps only getWidth() and getHeight() of this second decode.
				// With fill false and region null, blendRect() returns (0/w, 0/h, w/w, h/h) = (0,
				// 0, 1, 1), so the whole image is stretched over the output. If this decode fails,
				// sourceWidth stays 0 and blendRect() falls back to the overlay bitmap's own size.
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/oldphoto.jpg"));
				// 1.0f is already the initial value of the mixture field, so this call leaves the
				// opacity as it was.
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_OLDFILM_2: {
				TextureBlendFilter blend = new TextureBlendFilter();
				// Same setup as OLDFILM, with customfilters/old.jpg as both the overlay and the
				// size source.
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/old.jpg"));
				blend.setBlendMode(BlendModes.BlendModeMultiply);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/old.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			// All light cases share the lookup filter0021.png. They differ only in overlay image,
			// blend mode (Screen or Lighten), the first setBlendArea argument, and the setMixture
			// value (1.0, 0.7, 0.6 or 0.5).
			case BEAUTYCAM_FILTER_LIGHT_Beam: {
				// Each light case decodes filter0021.png again; BEAUTYCAM_FILTER_LUT_QINGSHUANG
				// loads the same lookup asset into a plain LookupFilter.
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light1.jpg"));
				// Beam, Sunshine and Glass use Screen; Firework, Disco, Galaxy and LIGHT_7 switch
				// to Lighten; every later light case goes back to Screen.
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light1.jpg"));
				// setMixture is called in every light case, even where the value passed is 1.0f.
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Sunshine: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light2.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light2.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Glass: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light3.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light3.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Firework: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light4.jpg"));
				blend.setBlendMode(BlendModes.BlendModeLighten);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light4.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Disco: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light5.jpg"));
				blend.setBlendMode(BlendModes.BlendModeLighten);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light5.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Galaxy: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light6.jpg"));
				blend.setBlendMode(BlendModes.BlendModeLighten);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light6.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_7: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light7.jpg"));
				blend.setBlendMode(BlendModes.BlendModeLighten);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light7.jpg"));
				blend.setMixture(1.0f);
				filter = blend;
			} break;
			// City, Novel and Poem are the only light cases that pass true as the first argument
			// of setBlendArea.
			case BEAUTYCAM_FILTER_LIGHT_City: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_city.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(true, null, loadAssetBitmap(context, "customfilters/blend_light_city.jpg"));
				// City and Novel share 0.7f, and Poem drops to 0.5f while keeping the same mode
				// and fill flag.
				blend.setMixture(0.7f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Novel: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_novel.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(true, null, loadAssetBitmap(context, "customfilters/blend_light_novel.jpg"));
				blend.setMixture(0.7f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Poem: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_poem.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(true, null, loadAssetBitmap(context, "customfilters/blend_light_poem.jpg"));
				blend.setMixture(0.5f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Flower: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				// Flower and Texture differ only in the overlay, blend_light_flower1.jpg against
				// blend_light_flower2.jpg, with Screen, false and 0.5f in both.
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_flower1.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light_flower1.jpg"));
				blend.setMixture(0.5f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Texture: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_flower2.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light_flower2.jpg"));
				blend.setMixture(0.5f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_11: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_green.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light_green.jpg"));
				blend.setMixture(0.5f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_Ink: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_ink.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light_ink.jpg"));
				blend.setMixture(0.5f);
				filter = blend;
			} break;
			case BEAUTYCAM_FILTER_LIGHT_13: {
				LookupBlendFilter blend = new LookupBlendFilter(loadAssetBitmap(context, "customfilters/filter0021.png"));
				blend.setBlendBitmap(loadAssetBitmap(context, "customfilters/blend_light_oil.jpg"));
				blend.setBlendMode(BlendModes.BlendModeScreen);
				blend.setBlendArea(false, null, loadAssetBitmap(context, "customfilters/blend_light_oil.jpg"));
				// LIGHT_13 is the only case that passes 0.6f.
				blend.setMixture(0.6f);
				filter = blend;
			} break;

//查找滤镜
			case BEAUTYCAM_FILTER_LUT_TIANMI: {
				// TIANMI through ROSY form a second block of skin-tone lookups. Their order here
				// differs from the enum order, which does not matter, because a switch on an enum
				// matches each case by constant.
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0001.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_MENGLONG: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0009.png"),loadSkinToneLut(context));
			}break;
			// LIANGBAI and LIANGLI use the short names 00_lb.png and 04_rg.png rather than the
			// filter#### pattern.
			case BEAUTYCAM_FILTER_LUT_LIANGBAI: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/00_lb.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HEIBAI: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0025.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_XIAOQINGXIN: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0020.png"),loadSkinToneLut(context));
			}break;
			// filter0021.png is the same asset every LIGHT case loads as the lookup for its
			// LookupBlendFilter.
			case BEAUTYCAM_FILTER_LUT_QINGSHUANG: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0021.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_LUANFENG: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0006.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_JINGMI: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0010.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ABAO: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0002.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ABAO_EARTH: {
				// EARTH and FAIR load Earth.png and Fair.png; names are matched exactly, including
				// the capital letter.
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/Earth.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ABAO_FAIR: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/Fair.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ABAO_LIBRA: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0019.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_LIANGLI: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/04_rg.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_XIARI: {
				// XIARI and Angel load filter_3.png and filter_4.png, which use an underscore and
				// a single digit instead of the four-digit filter names.
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter_3.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_QINGXIN: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0022.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_ROSY: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0012.png"),loadSkinToneLut(context));
			}break;
			// The leading hyphen is part of the asset name, and for NEW_0 to NEW_12 the number
			// after -lookup- equals the constant's suffix.
			case BEAUTYCAM_FILTER_LUT_NEW_0: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-0.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_1: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_2: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-2.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_3: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-3.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_4: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-4.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_5: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-5.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_6: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-6.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_7: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-7.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_8: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-8.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_9: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-9.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-10.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-11.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-12.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_WHITE1: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-white1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_WHITE2: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-white2.png"), loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_NEW_WHITE3: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/-lookup-white3.png"), loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_DREAM: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0008.png"),loadSkinToneLut(context));
			}break;
			case BBEAUTYCAM_FILTER_LUT_UNA: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0023.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_HK: {
				// HK_1.png here and customfilters/hk.png in ENSTYLE_FILTER_PINK5 are different
				// assets, because asset names are case-sensitive and differ in the suffix too.
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/HK_1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_PINK: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/Pink_1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TOKYO: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/Tokyo.png"),loadSkinToneLut(context));
			}break;
			// B612_01 to _05 load B612_10001 to B612_10005, and B612_06 to _10 load the same five
			// files again in the same order, so _06 builds the same filter as _01, _07 as _02, and
			// so on.
			case BEAUTYCAM_FILTER_LUT_B612_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10001.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10002.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10003.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10004.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10005.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10001.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10002.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10003.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10004.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_B612_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/B612_10005.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0013.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0018.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup_test03.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0015.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0016.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_TEST_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter0017.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Angel: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/filter_4.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LUT_Gorgeous: {
				// This is the only LUT here read from curveMapping rather than customfilters.
				filter = new LookupFilter(loadAssetBitmap(context, "curveMapping/lookup_brannan.png"), loadSkinToneLut(context));
			}break;
			// LOOKUP_0 to LOOKUP_12 load lookup0.png to lookup12.png, each with the skin-tone
			// bitmap as the second argument.
			case BEAUTYCAM_FILTER_LOOKUP_0: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup0.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_1: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_2: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup2.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_3: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup3.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_4: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup4.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_5: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup5.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_6: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup6.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_7: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup7.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_8: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup8.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_9: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup9.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup10.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup11.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup12.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_WHITE1: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup_white1.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_WHITE2: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup_white2.png"),loadSkinToneLut(context));
			}break;
			case BEAUTYCAM_FILTER_LOOKUP_WHITE3: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/lookup_white3.png"),loadSkinToneLut(context));
			}break;
			case ENSTYLE_FILTER_PINK1: {
				// The ENSTYLE, palette and lily LUTs pass null as the second bitmap, while the
				// customfilters LUTs pass the skin-tone bitmap from loadSkinToneLut().
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/pink_filter.png"),null);
			}break;
			// Passing null here skips loadSkinToneLut(), so none of these cases reads external
			// storage.
			case ENSTYLE_FILTER_PINK2: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/pink2.png"),null);
			}break;
			case ENSTYLE_FILTER_PINK3: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/pink3.png"),null);
			}break;
			case ENSTYLE_FILTER_PINK4: {
				// Asset paths are case-sensitive, so customfilters/tokyo.png here and
				// customfilters/Tokyo.png in BEAUTYCAM_FILTER_LUT_TOKYO are different files.
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/tokyo.png"),null);
			}break;
			// PINK5 loads hk.png, lowercase, which is a different asset from HK_1.png in
			// BEAUTYCAM_FILTER_LUT_HK.
			case ENSTYLE_FILTER_PINK5: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/hk.png"),null);
			}break;
			// The numbered customfilters assets 4, 27, 30, 0, 37 and 17 are separate from the
			// paletteFilter files with the same numbers, since the folder is part of the asset
			// path.
			case ENSTYLE_FILTER_NY: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/4.png"),null);
			}break;
			case ENSTYLE_FILTER_SEA_OF_LOVE: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/27.png"),null);
			}break;
			case ENSTYLE_FILTER_TOKYO: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/30.png"),null);
			}break;
			case ENSTYLE_FILTER_HK: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/0.png"),null);
			}break;
			case ENSTYLE_FILTER_ROMAN: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/37.png"),null);
			}break;
			case ENSTYLE_FILTER_SEOUL: {
				filter = new LookupFilter(loadAssetBitmap(context, "customfilters/17.png"),null);
			}break;


			// Several palette constants share one file. For example, 59.png is used by seven of
			// them. Each call still decodes its own copy.
			case HK_FILTER_01: {
				// HK_01 to _08 use a run of files, 205 to 212, that no other group loads.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/205.png"),null);
			}break;
			case HK_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/206.png"),null);
			}break;
			case HK_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/207.png"),null);
			}break;
			case HK_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/208.png"),null);
			}break;
			case HK_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/209.png"),null);
			}break;
			case HK_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/210.png"),null);
			}break;
			case HK_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/211.png"),null);
			}break;
			case HK_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/212.png"),null);
			}break;
			case HK_FILTER_09: {
				// 152.png here and 87.png in HK_10 are loaded by no other case.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/152.png"),null);
			}break;
			case HK_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/87.png"),null);
			}break;
			case HK_FILTER_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/213.png"),null);
			}break;
			case HK_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/214.png"),null);
			}break;
			case Summer_FILTER_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/194.png"),null);
			}break;
			case Summer_FILTER_02: {
				// 182.png is loaded by five cases, Summer_02, Tokyo_05, TWINKLE_10, BOKEH_04 and
				// BOKEH_05, the same count as 165.png.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/182.png"),null);
			}break;
			case Summer_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/195.png"),null);
			}break;
			case Summer_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/196.png"),null);
			}break;
			case Summer_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/197.png"),null);
			}break;
			case Summer_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/198.png"),null);
			}break;
			case Summer_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/199.png"),null);
			}break;
			case Summer_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/200.png"),null);
			}break;
			case Summer_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/201.png"),null);
			}break;
			case Summer_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/202.png"),null);
			}break;
			case Summer_FILTER_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/203.png"),null);
			}break;
			case Summer_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/204.png"),null);
			}break;
			case PinkMoon_Filter_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/215.png"),null);
			}break;
			case PinkMoon_Filter_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/166.png"),null);
			}break;
			case PinkMoon_Filter_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/216.png"),null);
			}break;
			case PinkMoon_Filter_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/167.png"),null);
			}break;
			case PinkMoon_Filter_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/217.png"),null);
			}break;
			case PinkMoon_Filter_06: {
				// 59.png is also loaded by Paris_01, TWINKLE_01, _02 and _04, BOKEH_01 and
				// RAINBOW_01.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case PinkMoon_Filter_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/218.png"),null);
			}break;
			case PinkMoon_Filter_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/171.png"),null);
			}break;
			case PinkMoon_Filter_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/219.png"),null);
			}break;
			case PinkMoon_Filter_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/173.png"),null);
			}break;
			case PinkMoon_Filter_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/193.png"),null);
			}break;
			case PinkMoon_Filter_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/165.png"),null);
			}break;
			case Wedding_FILTER_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/183.png"),null);
			}break;
			case Wedding_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/184.png"),null);
			}break;
			case Wedding_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/185.png"),null);
			}break;
			case Wedding_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/186.png"),null);
			}break;
			case Wedding_FILTER_05: {
				// 192.png breaks the 183 to 191 run and is also loaded by TWINKLE_06 and, as
				// 12_192.png, named in the lily folder.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/192.png"),null);
			}break;
			case Wedding_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/187.png"),null);
			}break;
			case Wedding_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/188.png"),null);
			}break;
			case Wedding_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/189.png"),null);
			}break;
			case Wedding_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/190.png"),null);
			}break;
			case Wedding_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/191.png"),null);
			}break;
			case Wedding_FILTER_11: {
				// paletteFilter/12.png and 17.png in Wedding_12 are not customfilters/17.png from
				// ENSTYLE_FILTER_SEOUL; only the folder tells them apart.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/12.png"),null);
			}break;
			case Wedding_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/17.png"),null);
			}break;


			case Tokyo_FILTER_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/174.png"),null);
			}break;
			case Tokyo_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/175.png"),null);
			}break;
			case Tokyo_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/176.png"),null);
			}break;
			case Tokyo_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/177.png"),null);
			}break;
			case Tokyo_FILTER_05: {
				// Tokyo_05 takes 182.png instead of continuing the 174 to 181 run.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/182.png"),null);
			}break;
			case Tokyo_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/164.png"),null);
			}break;
			case Tokyo_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/178.png"),null);
			}break;
			case Tokyo_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/179.png"),null);
			}break;
			case Tokyo_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/180.png"),null);
			}break;
			case Tokyo_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/181.png"),null);
			}break;
			case Tokyo_FILTER_11: {
				// This is paletteFilter/4.png, not customfilters/4.png from ENSTYLE_FILTER_NY.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/4.png"),null);
			}break;
			case Tokyo_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/42.png"),null);
			}break;
			case Paris_FILTER_01: {
				// Paris_01 and PinkMoon_06 both load 59.png, so they build their filters the same
				// way.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case Paris_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/165.png"),null);
			}break;
			case Paris_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/166.png"),null);
			}break;
			case Paris_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/167.png"),null);
			}break;
			case Paris_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/171.png"),null);
			}break;
			case Paris_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/193.png"),null);
			}break;
			case Paris_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/169.png"),null);
			}break;
			case Paris_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/170.png"),null);
			}break;
			case Paris_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/172.png"),null);
			}break;
			case Paris_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/173.png"),null);
			}break;
			case Paris_FILTER_11: {
				// 158.png here and 19.png in Paris_12 appear in no other case.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/158.png"),null);
			}break;
			case Paris_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/19.png"),null);
			}break;
			case NAVY_FILTER_01: {
				// Each NAVY constant gets its own file; this block loads none of the files shared
				// by other groups.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/220.png"),null);
			}break;
			case NAVY_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/221.png"),null);
			}break;
			case NAVY_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/222.png"),null);
			}break;
			case NAVY_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/223.png"),null);
			}break;
			case NAVY_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/224.png"),null);
			}break;
			case NAVY_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/225.png"),null);
			}break;
			case NAVY_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/226.png"),null);
			}break;
			case NAVY_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/227.png"),null);
			}break;
			case NAVY_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/228.png"),null);
			}break;
			case NAVY_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/229.png"),null);
			}break;
			case NAVY_FILTER_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/230.png"),null);
			}break;
			case NAVY_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/231.png"),null);
			}break;

			case TWINKLE_FILTER_01: {
				// TWINKLE_01 and _02 load the same 59.png, so they build their filters the same
				// way.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case TWINKLE_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case TWINKLE_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/166.png"),null);
			}break;
			case TWINKLE_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case TWINKLE_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/178.png"),null);
			}break;
			case TWINKLE_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/192.png"),null);
			}break;
			case TWINKLE_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/171.png"),null);
			}break;
			case TWINKLE_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/165.png"),null);
			}break;
			case TWINKLE_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/165.png"),null);
			}break;
			case TWINKLE_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/182.png"),null);
			}break;

			case BOKEH_FILTER_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case BOKEH_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/172.png"),null);
			}break;
			case BOKEH_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/169.png"),null);
			}break;
			case BOKEH_FILTER_04: {
				// BOKEH_04 and _05 both load 182.png; TWINKLE_10 and Summer_02 use it too.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/182.png"),null);
			}break;
			case BOKEH_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/182.png"),null);
			}break;
			case BOKEH_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/175.png"),null);
			}break;
			case BOKEH_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/178.png"),null);
			}break;

			case NEON_FILTER_01: {
				// 234.png is loaded here and by no other paletteFilter case.
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/234.png"),null);
			}break;
			case NEON_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/193.png"),null);
			}break;
			case NEON_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/180.png"),null);
			}break;
			case NEON_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/238.png"),null);
			}break;
			case NEON_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/178.png"),null);
			}break;
			case RAINBOW_FILTER_01: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/59.png"),null);
			}break;
			case RAINBOW_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/165.png"),null);
			}break;

			case CHERRY_FILTER_01:{
			// CHERRY_01 starts the 242 to 261 run, with each later constant taking the next
			// number.
			filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/242.png"),null);
				}break;
			case CHERRY_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/243.png"),null);
			}break;
			case CHERRY_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/244.png"),null);
			}break;
			case CHERRY_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/245.png"),null);
			}break;
			case CHERRY_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/246.png"),null);
			}break;
			case CHERRY_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/247.png"),null);
			}break;
			case CHERRY_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/248.png"),null);
			}break;
			case CHERRY_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/249.png"),null);
			}break;
			case CHERRY_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/250.png"),null);
			}break;
			case CHERRY_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/251.png"),null);
			}break;
			case CHERRY_FILTER_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/252.png"),null);
			}break;
			case CHERRY_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/253.png"),null);
			}break;
			case CHERRY_FILTER_13: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/254.png"),null);
			}break;
			case CHERRY_FILTER_14: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/255.png"),null);
			}break;
			case CHERRY_FILTER_15: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/256.png"),null);
			}break;
			case CHERRY_FILTER_16: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/257.png"),null);
			}break;
			case CHERRY_FILTER_17: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/258.png"),null);
			}break;
			case CHERRY_FILTER_18: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/259.png"),null);
			}break;
			case CHERRY_FILTER_19: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/260.png"),null);
			}break;
			case CHERRY_FILTER_20: {
				filter = new LookupFilter(loadAssetBitmap(context, "paletteFilter/261.png"),null);
			}break;

			case LILY_FILTER_01:{
				// Lily assets are read from their own lilyFilter folder, not paletteFilter.
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/1_178.png"),null);
			}break;
			case LILY_FILTER_02: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/2_187.png"),null);
			}break;
			case LILY_FILTER_03: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/3_183.png"),null);
			}break;
			case LILY_FILTER_04: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/4_234.png"),null);
			}break;
			case LILY_FILTER_05: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/5_174.png"),null);
			}break;
			case LILY_FILTER_06: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/6_79.png"),null);
			}break;
			case LILY_FILTER_07: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/7_175.png"),null);
			}break;
			case LILY_FILTER_08: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/8_235.png"),null);
			}break;
			case LILY_FILTER_09: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/9_236.png"),null);
			}break;
			case LILY_FILTER_10: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/10_237.png"),null);
			}break;
			case LILY_FILTER_11: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/11_176.png"),null);
			}break;
			case LILY_FILTER_12: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/12_192.png"),null);
			}break;
			case LILY_FILTER_13: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/13_238.png"),null);
			}break;
			case LILY_FILTER_14: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/14_184.png"),null);
			}break;
			case LILY_FILTER_15: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/15_11.png"),null);
			}break;
			case LILY_FILTER_16: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/16_239.png"),null);
			}break;
			case LILY_FILTER_17: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/17_240.png"),null);
			}break;
			case LILY_FILTER_18: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/18_241.png"),null);
			}break;
			case LILY_FILTER_19: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/19_177.png"),null);
			}break;
			case LILY_FILTER_20: {
				filter = new LookupFilter(loadAssetBitmap(context, "lilyFilter/20_164.png"),null);
			}break;




				//曲线映射
			case SIMPLE_CURVE_FILTER_LIGHT: {
				// ToneCurveFilter receives four point lists and three levels. This case loads no
				// assets, so it works when every bitmap asset is missing.
				ToneCurveFilter curvefilter = new ToneCurveFilter();
				// The composite curve points are already on a 0..1 scale. 0.5019608 is 128/255 and
				// 0.61960787 is 158/255, so an input of 128 comes out as 158.
				PointF rgbPoint[] = new PointF[3];
				rgbPoint[0] = new PointF(0, 0);
				rgbPoint[1] = new PointF(0.5019608f, 0.61960787f);
				rgbPoint[2] = new PointF(1.0f, 1.0f);
				PointF rPoint[] = new PointF[3];
				rPoint[0] = new PointF(0, 0);
				// The red control point lifts 198 to 202, a gain of 4 out of 255, while green has
				// only its end points (0,0) and (1,1).
				rPoint[1] = new PointF(198.0f/255.0f, 202.0f/255.0f);
				rPoint[2] = new PointF(1.0f, 1.0f);
				PointF gPoint[] = new PointF[2];
				gPoint[0] = new PointF(0, 0);
				gPoint[1] = new PointF(1.0f, 1.0f);
				PointF bPoint[] = new PointF[3];
				bPoint[0] = new PointF(0, 0);
				// Blue 189/255 ≈ 0.741 goes to 195/255 ≈ 0.765, a lift of 6 out of 255.
				bPoint[1] = new PointF(189.0f/255.0f, 195.0f/255.0f);
				bPoint[2] = new PointF(1.0f, 1.0f);

				// The composite curve goes first, then red, green and blue, the same order as the
				// saturn and selective-color cases.
				curvefilter.setCurves(rgbPoint, rPoint, gPoint, bPoint);

				// Worked values: brightness = 1.0 - 0 * 0.6 / 45 = 1.0, and contrast = 20 / 100 =
				// 0.2. With exposureProgress at 0 the exposure term drops out, so brightness stays
				// at initialValue. setLevels receives the three values in the order brightness,
				// contrast, factor.
				int progress = 20;
				int exposureProgress = 0;
				// These only matter when exposureProgress is not zero; at 3, brightness would be
				// 1.0 - 3 * 0.6 / 45 = 0.96.
				float exposureSubIntervalValue = 0.6f;
				float scale = 100.0f;
				float initialValue = 1.0f;
				float brightness = initialValue - exposureProgress * exposureSubIntervalValue / 45.0f;
				float contrast = progress / scale;
				float brightFactor = 0.0f;
				float[] brightnessLevels = new float[3];
				brightnessLevels[0] = brightness;
				brightnessLevels[1] = contrast;
				brightnessLevels[2] = brightFactor;
				curvefilter.setLevels(brightnessLevels);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_1: {
				// SaturnRingsFilter is set up with setCurves(), an optional setSecondCurves(), and
				// setColorLayers(); every saturn case calls setColorLayers() last.
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				// Points are written as value/255 so they can be read against 0..255 curve values.
				// For example, 147/255 ≈ 0.576 maps to 183/255 ≈ 0.718, so this point raises its
				// input. Each list here goes in ascending x from (0,0) to (1,1).
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(147.0f/255.0f, 183.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				// The first color level is 254, 255 and 168 out of 255, about 0.996, 1.0 and
				// 0.659, at full alpha.
				float r = 254.0f/255.0f;
				float g = 255.0f/255.0f;
				float b = 168.0f/255.0f;
				// Each color level array holds r, g, b, a on a 0..1 scale. setColorLayers takes
				// three such arrays in order.
				float[] colorLevels = {r, g, b, 1.0f};

				float r1 = 8.0f/255.0f;
				float g1 = 57.0f/255.0f;
				float b1 = 66.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, 1.0f};

				float r2 = 2.0f/255.0f;
				float g2 = 6.0f/255.0f;
				float b2 = 30.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, 1.0f};

				// Red and green keep only their end points; only the composite and blue lists
				// carry interior points.
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				// Blue has two interior points, 72 to 86 and 165 to 187, which lift those inputs
				// by 14 and 22 out of 255.
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(72.0f/255.0f, 86.0f/255.0f),
						new PointF(165.0f/255.0f, 187.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);
				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_2: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(88.0f/255.0f, 90.0f/255.0f),
						new PointF(167.0f/255.0f, 175.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				// This red point lowers its input: 90/255 ≈ 0.353 maps to 76/255 ≈ 0.298.
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(90.0f/255.0f, 76.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(1.0f, 1.0f)};
				// Blue is lowered as well, 116 to 92 out of 255.
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(116.0f/255.0f, 92.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				float r = 62.0f/255.0f;
				float g = 8.0f/255.0f;
				float b = 29.0f/255.0f;
				float[] colorLevels = {r, g, b, 1.0f};

				float r1 = 252.0f/255.0f;
				// g1 is written as 1.0f, the same value as 255/255.
				float g1 = 1.0f;
				float b1 = 29.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, 1.0f};

				float r2 = 14.0f/255.0f;
				float g2 = 28.0f/255.0f;
				float b2 = 97.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, 1.0f};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_3: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(86.0f/255.0f, 104.0f/255.0f),
						new PointF(155.0f/255.0f, 183.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(70.0f/255.0f, 60.0f/255.0f),
						new PointF(187.0f/255.0f, 211.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				float r = 132.0f/255.0f;
				float g = 11.0f/255.0f;
				float b = 79.0f/255.0f;
				float[] colorLevels = {r, g, b, 1.0f};

				float r1 = 247.0f/255.0f;
				float g1 = 227.0f/255.0f;
				float b1 = 170.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, 1.0f};

				float r2 = 5.0f/255.0f;
				float g2 = 20.0f/255.0f;
				float b2 = 63.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, 1.0f};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_4: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				// The composite lifts 139 to 193, a rise of 54 out of 255, the largest composite
				// lift among SATURNRINGS_1 to _4.
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(139.0f/255.0f, 193.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(163.0f/255.0f, 207.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				float r = 111.0f/255.0f;
				float g = 24.0f/255.0f;
				float b = 24.0f/255.0f;
				float[] colorLevels = {r, g, b, 1.0f};

				float r1 = 177.0f/255.0f;
				float g1 = 255.0f/255.0f;
				float b1 = 171.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, 1.0f};

				float r2 = 1.0f/255.0f;
				float g2 = 2.0f/255.0f;
				float b2 = 23.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, 1.0f};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_5: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				// Here the composite point lowers its input: 102 maps to 68 out of 255.
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(102.0f/255.0f, 68.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(84.0f/255.0f, 48.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(84.0f/255.0f, 80.0f/255.0f),
						new PointF(177.0f/255.0f, 199.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				// The second-curve lists follow the setCurves convention, ascending x from (0,0)
				// to (1,1).
				PointF[] rPts1 = {
						new PointF(0, 0),
						new PointF(82.0f/255.0f, 94.0f/255.0f),
						new PointF(165.0f/255.0f, 177.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] gPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bgPts1 = {
						new PointF(0, 0),
						new PointF(78.0f/255.0f, 80.0f/255.0f),
						new PointF(173.0f/255.0f, 205.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				// setSecondCurves takes a second set of four curve lists, the last named bgPts1.
				// Only SATURNRINGS_5 to _9 set it.
				curvefilter.setSecondCurves(rPts1, gPts1, bPts1, bgPts1);

				float r = 69.0f/255.0f;
				float g = 14.0f/255.0f;
				float b = 20.0f/255.0f;
				float[] colorLevels = {r, g, b, 1.0f};

				// Only the first color level is given. The second and third are passed as all-zero
				// arrays.
				curvefilter.setColorLayers(colorLevels, new float[]{0.0f, 0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_6: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				// The composite lifts 120 to 205, a rise of 85 out of 255.
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(120.0f/255.0f, 205.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(147.0f/255.0f, 205.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(143.0f/255.0f, 191.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				PointF[] rPts1 = {
						new PointF(0, 0),
						new PointF(165.0f/255.0f, 187.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts1 = {
						new PointF(0, 0),
						new PointF(126.0f/255.0f, 100.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bgPts1 = {
						new PointF(0, 0),
						new PointF(94.0f/255.0f, 74.0f/255.0f),
						new PointF(181.0f/255.0f, 191.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};

				curvefilter.setSecondCurves(rPts1, gPts1, bPts1, bgPts1);
				float r = 4.0f/255.0f;
				float g = 5.0f/255.0f;
				float b = 51.0f/255.0f;
				// Alpha is 0.5 here. The other cases use 1.0 or 0, and a1 is 0/255, which is 0.
				float a = 0.5f;
				float[] colorLevels = {r, g, b, a};

				float r1 = 0.0f/255.0f;
				float g1 = 0.0f/255.0f;
				float b1 = 0.0f/255.0f;
				float a1 = 0.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, a1};

				float r2 = 3.0f/255.0f;
				float g2 = 11.0f/255.0f;
				float b2 = 35.0f/255.0f;
				float a2 = 0.5f;
				float[] colorLevels2 = {r2, g2, b2, a2};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_7: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				// SATURNRINGS_7, _8 and _9 pass identical first and second curves; they differ
				// only in their color layers.
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(102.0f/255.0f, 90.0f/255.0f),
						new PointF(185.0f/255.0f, 191.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(147.0f/255.0f, 205.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(171.0f/255.0f, 179.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				PointF[] rPts1 = {
						new PointF(0, 0),
						new PointF(155.0f/255.0f, 175.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts1 = {
						new PointF(0, 0),
						new PointF(78.0f/255.0f, 122.0f/255.0f),
						new PointF(173.0f/255.0f, 165.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bgPts1 = {
						new PointF(0, 0),
						new PointF(104.0f/255.0f, 84.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setSecondCurves(rPts1, gPts1, bPts1, bgPts1);

				float r = 134.0f/255.0f;
				float g = 15.0f/255.0f;
				float b = 160.0f/255.0f;
				float a = 1.0f;
				float[] colorLevels = {r, g, b, a};

				float r1 = 0.0f/255.0f;
				float g1 = 0.0f/255.0f;
				float b1 = 0.0f/255.0f;
				float a1 = 0.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, a1};

				float r2 = 89.0f/255.0f;
				float g2 = 79.0f/255.0f;
				float b2 = 9.0f/255.0f;
				float a2 = 1.0f;
				float[] colorLevels2 = {r2, g2, b2, a2};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_8: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(102.0f/255.0f, 90.0f/255.0f),
						new PointF(185.0f/255.0f, 191.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(147.0f/255.0f, 205.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(171.0f/255.0f, 179.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				PointF[] rPts1 = {
						new PointF(0, 0),
						new PointF(155.0f/255.0f, 175.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts1 = {
						new PointF(0, 0),
						new PointF(78.0f/255.0f, 122.0f/255.0f),
						new PointF(173.0f/255.0f, 165.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bgPts1 = {
						new PointF(0, 0),
						new PointF(104.0f/255.0f, 84.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setSecondCurves(rPts1, gPts1, bPts1, bgPts1);

				float r = 134.0f/255.0f;
				float g = 15.0f/255.0f;
				float b = 160.0f/255.0f;
				float a = 1.0f;
				float[] colorLevels = {r, g, b, a};

				float r1 = 0.0f/255.0f;
				float g1 = 0.0f/255.0f;
				float b1 = 0.0f/255.0f;
				float a1 = 0.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, a1};

				// This all-zero third layer is the only difference from SATURNRINGS_7, whose third
				// layer is 89, 79 and 9 at alpha 1.0.
				float r2 = 0.0f/255.0f;
				float g2 = 0.0f/255.0f;
				float b2 = 0.0f/255.0f;
				float a2 = 0.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, a2};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_9: {
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();
				PointF[] rgbPts = {
						new PointF(0, 0),
						new PointF(102.0f/255.0f, 90.0f/255.0f),
						new PointF(185.0f/255.0f, 191.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] rPts = {
						new PointF(0, 0),
						new PointF(147.0f/255.0f, 205.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts = {
						new PointF(0, 0),
						new PointF(171.0f/255.0f, 179.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setCurves(rgbPts, rPts, gPts, bPts);

				PointF[] rPts1 = {
						new PointF(0, 0),
						new PointF(155.0f/255.0f, 175.0f/255.0f),
						new PointF(1.0f, 1.0f)};
				PointF[] gPts1 = {
						new PointF(0, 0),
						new PointF(78.0f/255.0f, 122.0f/255.0f),
						new PointF(173.0f/255.0f, 165.0f/255.0f),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bPts1 = {
						new PointF(0, 0),
						new PointF(255.0f/255.0f, 255.0f/255.0f)};
				PointF[] bgPts1 = {
						new PointF(0, 0),
						new PointF(104.0f/255.0f, 84.0f/255.0f),
						new PointF(1.0f, 1.0f)};

				curvefilter.setSecondCurves(rPts1, gPts1, bPts1, bgPts1);

				// SATURNRINGS_9 zeroes the first layer instead and keeps the 89, 79, 9 third layer
				// at alpha 0.5.
				float r = 0.0f/255.0f;
				float g = 0.0f/255.0f;
				float b = 0.0f/255.0f;
				float a = 0.0f/255.0f;
				float[] colorLevels = {r, g, b, a};

				float r1 = 0.0f/255.0f;
				float g1 = 0.0f/255.0f;
				float b1 = 0.0f/255.0f;
				float a1 = 0.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, a1};

				float r2 = 89.0f/255.0f;
				float g2 = 79.0f/255.0f;
				float b2 = 9.0f/255.0f;
				float a2 = 0.5f;
				float[] colorLevels2 = {r2, g2, b2, a2};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			case BEAUTYCAM_FILTER_SATURNRINGS_10: {
				// This case sets no curves through setCurves or setSecondCurves, only the three
				// color levels.
				SaturnRingsFilter curvefilter = new SaturnRingsFilter();

				// Red of 91/255 ≈ 0.357 with only 7 and 8 for green and blue, at full alpha; the
				// other two layers are all zero.
				float r = 91.0f/255.0f;
				float g = 7.0f/255.0f;
				float b = 8.0f/255.0f;
				float a = 1.0f;
				float[] colorLevels = {r, g, b, a};

				float r1 = 0.0f/255.0f;
				float g1 = 0.0f/255.0f;
				float b1 = 0.0f/255.0f;
				float a1 = 0.0f/255.0f;
				float[] colorLevels1 = {r1, g1, b1, a1};

				float r2 = 0.0f/255.0f;
				float g2 = 0.0f/255.0f;
				float b2 = 0.0f/255.0f;
				float a2 = 0.0f/255.0f;
				float[] colorLevels2 = {r2, g2, b2, a2};

				curvefilter.setColorLayers(colorLevels,colorLevels1,colorLevels2);
				filter = curvefilter;
			}
			break;

			//选色
			case BEAUTYCAM_FILTER_SELECTIVECOLOR_20: {
				// The x values ascend within each list, and the lists may have different lengths
				// (3, 7, 6 and 5 here). Red starts at (0, 15/255), so the darkest input maps above
				// zero. Blue ends at (1, 224/255), so full blue is pulled below one. The composite
				// point 0.47843137 is 122/255 on both axes.
				SelectiveColorFilter selectfilter = new SelectiveColorFilter();
				PointF rgbPoint[] = new PointF[3];
				rgbPoint[0] = new PointF(0, 0);
				rgbPoint[1] = new PointF(0.47843137f, 0.47843137f);
				rgbPoint[2] = new PointF(1.0f, 1.0f);

				PointF redPoint[] = new PointF[7];
				// 0.05882353 is 15/255 and 0.15294118 is 39/255. The first two red points share a
				// y value, as do the last two at 240/255, which is 0.9411765.
				redPoint[0] = new PointF(0, 0.05882353f);
				redPoint[1] = new PointF(0.15294118f, 0.05882353f);
				// The interior red points map 86 to 71, 138 to 122, 173 to 182 and 218 to 240, so
				// darker values are lowered and lighter ones raised.
				redPoint[2] = new PointF(0.3372549f, 0.2784314f);
				redPoint[3] = new PointF(0.5411765f, 0.47843137f);
				redPoint[4] = new PointF(0.6784314f, 0.7137255f);
				redPoint[5] = new PointF(0.85490197f, 0.9411765f);
				redPoint[6] = new PointF(1.0f, 0.9411765f);

				PointF green[] = new PointF[6];
				green[0] = new PointF(0.0f, 0.0f);
				// Every interior green point sits above the diagonal, for example 24/255 to 40/255
				// and 197/255 to 224/255.
				green[1] = new PointF(0.09411765f, 0.15686275f);
				green[2] = new PointF(0.28235295f, 0.34901962f);
				green[3] = new PointF(0.4862745f, 0.5411765f);
				green[4] = new PointF(0.77254903f, 0.8784314f);
				green[5] = new PointF(1.0f, 1.0f);

				PointF[] blue = new PointF[5];
				// Both 0 and 33/255 map to 24/255; after them, 109 goes to 84 and 181 goes to 201
				// out of 255.
				blue[0] = new PointF(0.0f, 0.09411765f);
				blue[1] = new PointF(0.12941177f, 0.09411765f);
				blue[2] = new PointF(0.42745098f, 0.32941177f);
				blue[3] = new PointF(0.70980394f, 0.7882353f);
				blue[4] = new PointF(1.0f, 0.8784314f);

				// setCurves takes the composite curve first, then the red, green and blue curves.
				selectfilter.setCurves(rgbPoint, redPoint, green, blue);
				filter = selectfilter;
			}
			break;

			//模糊效果
			case BEAUTYCAM_FILTER_VIGNETEE_GAUSSIANBLUR: {
				// This is the only case that builds a GaussianVignetteFilter, and it passes one
				// customfilters JPEG asset as its bitmap.
				GaussianVignetteFilter gaussianVignetteFilter = new GaussianVignetteFilter(loadAssetBitmap(context, "customfilters/instagram_vignette1.jpg"));
				// setDarken and setBlurSize are the only two setters called before the filter is
				// returned.
				gaussianVignetteFilter.setDarken(true);
				gaussianVignetteFilter.setBlurSize(1.0f);
				filter = gaussianVignetteFilter;
			}
			break;

			//黑白
			case BEAUTYCAM_FILTER_BLACKWHITE_1: {
				// setFilterColor takes r, g, b, a. Here that is a mid gray of 0.5 per channel with
				// 0.7 as the fourth value.
				float r = 0.5f;
				float g = 0.5f;
				float b = 0.5f;
				float a = 0.7f;
				float[] colorLevels = {r, g, b, a};
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(colorLevels);
				filter = filter2;
			}
			break;

			case BEAUTYCAM_FILTER_BLACKWHITE_2: {
				// All four values are zero here, against 0.5, 0.5, 0.5 and 0.7 in BLACKWHITE_1,
				// and both cases still build a PhotoFilter.
				float r = 0;
				float g = 0;
				float b = 0;
				float a = 0;
				float[] colorLevels = {r, g, b, a};
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(colorLevels);
				filter = filter2;
			}
			break;

			//偏色
			case BEAUTYCAM_FILTER_PHOTOFILTER_Red: {
				// Each tint passes r, g, b scaled by 255 and a fourth value between 0.15 and 0.35
				// across these cases. For Red, 194/255 ≈ 0.76 and 26/255 ≈ 0.10.
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{194f/255.0f,26f/255.0f,26f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_DeepRed: {
				PhotoFilter filter2 = new PhotoFilter();
				// DeepRed is pure red, 1, 0 and 0, with the same fourth value of 0.2 as Red.
				filter2.setFilterColor(new float[]{1.0f,0.0f,0.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Green: {
				PhotoFilter filter2 = new PhotoFilter();
				// 25/255 ≈ 0.098 and 201/255 ≈ 0.788; 25.f is the same value as 25f.
				filter2.setFilterColor(new float[]{25.f/255.0f,201f/255.0f,25f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Blue: {
				PhotoFilter filter2 = new PhotoFilter();
				// Blue uses 0.15, the lowest fourth value in this set of tints.
				filter2.setFilterColor(new float[]{29f/255.0f,53f/255.0f,204f/255.0f, 0.15f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_DeepBlue: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{0.0f,34f/255.0f,205f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Yellow: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{249f/255.0f,227f/255.0f,28f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_DeepYellow: {
				PhotoFilter filter2 = new PhotoFilter();
				// DeepYellow raises the fourth value to 0.3, while Yellow uses 0.2.
				filter2.setFilterColor(new float[]{255.0f/255.0f,213f/255.0f,0.0f, 0.3f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Violet: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{155f/255.0f,29f/255.0f,234f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Magenta: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{227f/255.0f,24f/255.0f,227f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Sepia: {
				PhotoFilter filter2 = new PhotoFilter();
				// Sepia is 172, 122 and 51 out of 255, about 0.675, 0.478 and 0.2.
				filter2.setFilterColor(new float[]{172f/255.0f,122f/255.0f,51f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Cyan: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{29f/255.0f,203f/255.0f,234f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Orange: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{243f/255.0f,132f/255.0f,23f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter1: {
				PhotoFilter filter2 = new PhotoFilter();
				// The three cooling tints all have blue at 1.0 and differ in red and green: 0 and
				// 109, 0.5 and 172, and 0 and 181.
				filter2.setFilterColor(new float[]{0.0f,109f/255.0f,1.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter2: {
				PhotoFilter filter2 = new PhotoFilter();
				// Red is written as 0.5f directly, which is 127.5 out of 255 rather than a whole
				// step.
				filter2.setFilterColor(new float[]{0.5f,172f/255.0f,1.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Coolingfilter3: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{0.0f,181f/255.0f,1.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter1: {
				PhotoFilter filter2 = new PhotoFilter();
				// Warming1 uses 0.25 and has no blue; Warming3, at 0.35, has the highest fourth
				// value in this set.
				filter2.setFilterColor(new float[]{206f/255.0f,128f/255.0f,0.0f, 0.25f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter2: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{246f/255.0f,200f/255.0f,130f/255.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_Warmingfilter3: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{235f/255.0f,107f/255.0f,29f/255.0f, 0.35f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_DeepEmerald: {
				PhotoFilter filter2 = new PhotoFilter();
				filter2.setFilterColor(new float[]{0.0f,100f/255.0f,0.0f, 0.2f});
				filter = filter2;
			}
			break;
			case BEAUTYCAM_FILTER_PHOTOFILTER_UnderWater: {
				PhotoFilter filter2 = new PhotoFilter();
				// UnderWater has no red: 0, 194/255 ≈ 0.761 and 177/255 ≈ 0.694.
				filter2.setFilterColor(new float[]{0.0f,194f/255.0f,177f/255.0f, 0.2f});
				filter = filter2;
			}
			break;

			// Any constant without a case leaves filter null, and null is what the caller gets.
			default: break;
		}
		// The built filter, or null for an unhandled constant; a handled case can still return a
		// filter whose bitmaps are null.
		return filter;
	}

	/**
	 * Returns a new CommonFilterInfo with default settings on every call.
	 */
	public static CommonFilterInfo newCommonFilterInfo()
	{
		// Nothing is cached or shared, so two calls give two independent objects.
		return new CommonFilterInfo();
	}

	// Skin tone LUT from the external files dir if present, else the bundled default
	private static Bitmap loadSkinToneLut(Context context)
	{
		// getExternalFilesDir can return null when shared storage is unavailable, which is why the
		// null check comes first.
		File file = context.getExternalFilesDir(null);
		// Both conditions must hold: a null directory skips the branch, and so does a directory
		// that does not exist.
		if (file != null && file.exists())
		{
			// Built by joining strings with '/', while the existence check below builds the same
			// location with the File(parent, child) constructor.
			String skinPath = file.getAbsolutePath()+"/skinToneLUT.jpg";
			// The bundled fallback is used only when the file is absent. A file that exists but
			// fails to decode makes decodeFile return null, and that null is returned as is. The
			// file is read again on every call, and every customfilters LUT and mask filter case
			// calls this method.
			if (new File(file.getAbsolutePath(), "skinToneLUT.jpg").exists())
			{
				// Only the config is set here; unlike loadAssetBitmap(), inScaled is left at its
				// default.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// decodeFile returns null if the file cannot be decoded, and that null goes back
				// to the caller unchanged.
				return BitmapFactory.decodeFile(skinPath,opt);
		    }
		}
		// This default is used whenever no external file is present, including when external
		// storage is unavailable.
		return loadAssetBitmap(context,"customfilters/filter000.png");
	}
}
