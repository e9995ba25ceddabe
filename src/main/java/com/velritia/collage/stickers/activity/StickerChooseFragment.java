/*
 * Shows stickers as a sectioned four-column grid with three tabs, and each tab shows the
 * categories of one sticker type from typeInfos. setTypeInfos must fill typeInfos before
 * setupViews runs, because setupViews builds the visible list and labels the tabs from it. Tab
 * clicks clear and refill visibleStickers, the list handed to the adapter, and then refresh the
 * grid. A sticker click goes to the delegate and closes the chooser. The ad-lock flow runs from
 * the unlock dialog to a rewarded ad, or a load of one; a reward records the category's group id,
 * and then the category is downloaded and the grid refreshed.
 */
package com.velritia.collage.stickers.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.analytics.Analytics;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.vellaria.ad.manager.RewardAdManager;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class StickerChooseFragment extends BaseFragment implements StickerSectionAdapter.OnStickerClickListener {

	private StickerSectionAdapter adapter;
	/**
	 * Only the first three entries are used; entry i feeds tab i+1 through its typeArray.
	 */
	private ArrayList<StickerTypeInfo> typeInfos = new ArrayList<>();

	private ImageView backButton;
	private RecyclerView recyclerView;
	private TextView tab1;
	private TextView tab2;
	private TextView tab3;
	private View indicator1;
	private View indicator2;
	private View indicator3;
	/**
	 * Created once in initStickerList and later only cleared and refilled, never reassigned, so
	 * the adapter keeps working on this same list object.
	 */
	private ArrayList<StickerCategoryInfo> visibleStickers;

	/**
	 * May stay null; clicks then only close the chooser.
	 */
	private StickerSectionAdapter.OnStickerClickListener delegate;

	public StickerChooseFragment() {
		// Required empty public constructor
	}

	public void setDelegate(StickerSectionAdapter.OnStickerClickListener delegate) {
		this.delegate = delegate;
	}

	/**
	 * Copies into the existing list rather than keeping the caller's list, so later changes by the
	 * caller do not reach this fragment; a null argument makes addAll throw.
	 */
	public void setTypeInfos(List<StickerTypeInfo> typeInfos){
		if (this.typeInfos == null) {
			this.typeInfos = new ArrayList<>();
		}
		this.typeInfos.clear();
		this.typeInfos.addAll(typeInfos);
	}

	@Override
	public void onStickerClicked(StickerInfo info) {
		if (delegate != null) {
			delegate.onStickerClicked(info);
		}
		closeChooser();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// The layout id is set before the base onCreateView call, so this line must stay above
		// that call.
		setLayoutId(R.layout.custom_sticker_choose_fragment);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * These are instance methods, so a fragment is needed to make another; the second one copies
	 * the given types through setTypeInfos.
	 */
	public StickerChooseFragment newInstance() {
		return new StickerChooseFragment();
	}

	public StickerChooseFragment newInstance(ArrayList<StickerTypeInfo> typeInfos) {
		StickerChooseFragment fragment = new StickerChooseFragment();
		fragment.setTypeInfos(typeInfos);
		return fragment;
	}

	@Override
	protected void setupViews(ViewGroup viewGroup) {
		// initStickerList must run first, since initViews passes visibleStickers to the adapter
		// and it would still be null otherwise.
		initStickerList();
		initViews();

	}

	/**
	 * Non-null while an unlock dialog is open; it blocks a second dialog and is cleared on cancel
	 * or once the ad opens.
	 */
	private UnlockDialog adLockDialog;

	private void showAdLockDialog(StickerCategoryInfo category){
		// The fragment manager comes from BaseActivity, so in any other context no dialog is
		// shown.
		if (getContext() instanceof BaseActivity) {
			if (adLockDialog != null){
				return;
			}

			adLockDialog = UnlockDialog.showSimple(((BaseActivity) getContext()).getSupportFragmentManager(), "adlock", category.bannerIcon, null, new UnlockDialog.UnlockListener() {
				@Override
				public void onConfirm() {
					Analytics.logEvent("SHOW_REWARD_VIDEO_AD","where","StickerChooseLib");
					checkRewardAndShow(category);
				}

				@Override
				public void onCancel() {
					if (adLockDialog != null){
						adLockDialog.dismiss();
						adLockDialog = null;
					}
				}
			});
		}

	}

	/**
	 * The context is cast to BaseActivity; any exception here, including a failed cast, is only
	 * printed and ends the unlock flow.
	 */
	private void showRewardAd4(StickerCategoryInfo category){
		try {
			RewardAdManager.getInstance().showRewardAd((BaseActivity) getContext(), "StickerChoose", new RewardAdManager.RewardedAdActionListener() {
				@Override
				public void onRewardedAdClosed() {

					DebugLog2.logMessage("onRewardedAdClosed");
				}

				@Override
				public void onRewardedAdFailedToShow(AdError adError) {

					DebugLog2.logMessage("onRewardedAdFailedToShow = " + adError);
				}

				@Override
				public void onRewardedAdOpened() {

					DebugLog2.logMessage("onRewardedAdOpened");

					// The dialog is dismissed once the ad is on screen, so a later reward no
					// longer depends on it.
					if (adLockDialog != null){
						adLockDialog.dismiss();
						adLockDialog = null;
					}

				}

				@Override
				public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
					DebugLog2.logMessage("onUserEarnedReward = " +rewardItem.getType());

					// The unlock is recorded by group id before the download starts.
					if (category != null) {
						AdUnlockManager.getInstance().addStickerAdId(category.groupId);
						downloadSticker(category);
					}

				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void checkRewardAndShow(StickerCategoryInfo category) {

		// A ready ad is shown at once; otherwise the dialog switches to its waiting state while an
		// ad loads.
		if (RewardAdManager.getInstance().canShow()){
			showRewardAd4(category);
		}else {
			if (adLockDialog != null){
				adLockDialog.showWaitingVideo();
			}

			RewardAdManager.getInstance().loadRewardAd(new RewardAdManager.RewardedAdLoadListener() {
				@Override
				public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {

					DebugLog2.logMessage("onRewardedAdFailedToLoad");

					// If the dialog was cancelled during loading, the failure is ignored and
					// nothing is downloaded.
					if (adLockDialog == null)
						return;

					adLockDialog.showNoAd();

					// No ad available: download the category anyway
					downloadSticker(category);
				}

				@Override
				public void onRewardedAdLoaded() {
					DebugLog2.logMessage("onRewardedAdLoaded ");
					// A loaded ad is shown only while the dialog is still open; after a cancel it
					// is left unused.
					if (adLockDialog == null)
						return;

					showRewardAd4(category);
				}
			});

		}

	}

    /**
     * Progress and start are only logged; the grid is refreshed on finish whether or not the
     * download succeeded.
     */
    private void downloadSticker(StickerCategoryInfo cinfo) {

		StickerDownloadManager.CategoryDownloader.getInstance().downloadCategory(cinfo, new StickerDownloadManager.CategoryDownloader.ProgressListener() {
			@Override
			public void onProgress(StickerInfo downinfo, float progress) {
				DebugLog2.logMessage("downloadProgress id = " +  " progress = " + progress);
			}

			@Override
			public void onFinish(boolean suc, int cid) {
				DebugLog2.logMessage("downloadFinished suc = " + suc + " cid = " + cid);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStart(int cid) {
				DebugLog2.logMessage("downloadStart cid = " + cid);
			}
		});

    }

    private void closeChooser(){
		close();
	}

	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onDebouncedClick(View v) {
			// Each tab resets the three indicators, replaces the list with its type's categories
			// and scrolls to the top; with only two types, tab3 leaves the grid empty.
			if (v == tab1) {
				indicator1.setVisibility(View.VISIBLE);
				indicator2.setVisibility(View.INVISIBLE);
				indicator3.setVisibility(View.INVISIBLE);
				visibleStickers.clear();
				if (typeInfos.size() > 0) {
					visibleStickers.addAll(typeInfos.get(0).typeArray);
				}
				adapter.notifyDataSetChanged();
				// The contents were replaced, so the old scroll position no longer applies.
				recyclerView.scrollToPosition(0);
			}else if (v == tab2) {
				indicator1.setVisibility(View.INVISIBLE);
				indicator2.setVisibility(View.VISIBLE);
				indicator3.setVisibility(View.INVISIBLE);
				visibleStickers.clear();
				if (typeInfos.size() > 1) {
					visibleStickers.addAll(typeInfos.get(1).typeArray);
				}
				adapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);
			}else if (v == tab3) {
				indicator1.setVisibility(View.INVISIBLE);
				indicator2.setVisibility(View.INVISIBLE);
				indicator3.setVisibility(View.VISIBLE);
				visibleStickers.clear();
				if (typeInfos.size() > 2) {
					// The third tab shows the third type
					visibleStickers.addAll(typeInfos.get(2).typeArray);
				}
				adapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);
			}else if (v == backButton) {
				closeChooser();
			}
		}
	};

	private void initViews(){
		recyclerView = (RecyclerView) findView(R.id.recycler_view);
		tab1 = (TextView) findView(R.id.btn_sticker1);
		tab2 = (TextView) findView(R.id.btn_sticker2);
		tab3 = (TextView) findView(R.id.btn_sticker3);
		indicator1 = findView(R.id.indicator1);
		indicator2 = findView(R.id.indicator2);
		indicator3 = findView(R.id.indicator3);
		backButton = (ImageView) findView(R.id.btn_back);

		tab1.setOnClickListener(clickListener);
		tab2.setOnClickListener(clickListener);
		tab3.setOnClickListener(clickListener);
		indicator1.setVisibility(View.VISIBLE);
		indicator2.setVisibility(View.INVISIBLE);
		indicator3.setVisibility(View.INVISIBLE);
		// A tab with no matching type keeps the text from the layout.
		if (typeInfos.size() > 0) {
			tab1.setText(typeInfos.get(0).typeNameEN);
		}
		if (typeInfos.size() > 1) {
			tab2.setText(typeInfos.get(1).typeNameEN);
		}
		if (typeInfos.size() > 2) {
			tab3.setText(typeInfos.get(2).typeNameEN);
		}
		backButton.setOnClickListener(clickListener);

		adapter = new StickerSectionAdapter(visibleStickers);
		adapter.setOnStickerClickListener(this);
		// Four columns per row; the sectioned span lookup lets section rows take spans other than
		// single sticker cells.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),4);
		gridLayoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter,gridLayoutManager));
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
	}
	private void initStickerList() {
		visibleStickers = new ArrayList<>();

		// With no types the grid starts empty, and tabs only add categories for types that exist.
		if (typeInfos != null && typeInfos.size() > 0) {
			visibleStickers.addAll(typeInfos.get(0).typeArray);
		}
	}
}
