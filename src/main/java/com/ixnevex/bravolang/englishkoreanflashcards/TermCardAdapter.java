/*
 * Builds one flip card view per Term from a list held by reference, and wires up the card's
 * controls. getView inflates the card and fills the front according to the display type. It fills
 * the back with term, translation and pinyin, adds favourite, share and context-menu handlers, and
 * stores the front, back and whole views on the Term. A tap on either face runs ClickPlayListener,
 * which starts a half turn. DisplayNextView blocks taps during that turn and then posts SwapViews,
 * which swaps the visible face and finishes the turn; taps also load or play the term's sound
 * through the shared SoundPool.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TermCardAdapter extends ArrayAdapter<Term> {

	/**
	 * Kept by reference: addTerm appends to the caller's list. getCount reads this list instead of
	 * the ArrayAdapter's own storage, which the constructor leaves empty.
	 */
	private ArrayList<Term> terms;
	private Activity mContext;
	private LayoutInflater inflater;
	/**
	 * type is fixed for the adapter, so every card it builds shows the same field on its front.
	 */
	private int type, total;
	private SoundPool sp;
	private Drawable back, front;
	int height, statusHeight, width;
	CardFragment f;

	public TermCardAdapter(Activity context, int textViewResourceId,
			ArrayList<Term> objects, LayoutInflater inflater, int display_type,
			int index, SoundPool sp, int height, int width, CardFragment f) {
		super(context, textViewResourceId);
		this.terms = objects;
		mContext = context;
		this.inflater = inflater;
		this.type = display_type;
		this.total = 0;
		this.sp = sp;
		this.height = height;
		this.statusHeight = 0;
		this.f = f;
		this.width = width;
	}

	@Override
	public int getCount() {
		return terms.size();
	}

	/**
	 * Each term is one group with a single child, and both ids are the group position.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	public int getChildrenCount(int arg0) {
		return 1;
	}

	public Term getGroup(int groupPosition) {
		return terms.get(groupPosition);
	}

	public int getGroupCount() {
		return terms.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	/**
	 * Takes only a position, so every call inflates a fresh card with nothing reused. The card's
	 * size comes from the width and height given to the constructor.
	 */
	public View getView(int position) {
		/** Inflating the View from .xml file **/

		final View view = inflater.inflate(R.layout.term_card_view, null);
		final ViewGroup container = (ViewGroup) view.findViewById(R.id.card_container);
		
		LinearLayout card_parentview = (LinearLayout)view.findViewById(R.id.card_dimension_controller);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(this.width, this.height);
		card_parentview.setLayoutParams(llp);
		
		// Keeps the container's animation drawing cache after its first use, so repeated flips
		// reuse it.
		container.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		View front_view = view.findViewById(R.id.front_view);
		front_view.setBackgroundResource(R.drawable.card_front);
		
		View back_view = view.findViewById(R.id.back_view);
		back_view.setBackgroundResource(R.drawable.card_back);

		/** Getting the term at this position **/
		Term t = terms.get(position);
		if (t != null) {
			String term = t.getTerm();
			String translate = t.getTranslate();
			String pinyin = t.getTranslatePinYin();

			TextView view_translate_front = (TextView) front_view
					.findViewById(R.id.translate);
			TextView view_translate_back = (TextView) back_view
					.findViewById(R.id.translate);

			/** Setting the front label according to the display type **/
			switch (type) {
			case 1:
				view_translate_front.setText(term);
				break;
			case 2:
				view_translate_front.setText(translate);
				break;
			case 3:
				view_translate_front.setText(pinyin);
				break;
			default:
				view_translate_front.setText(translate);
				break;
			}

			view_translate_back.setText(translate);

			View btn_addFavourite = back_view
					.findViewById(R.id.btn_addfavourite);
			TextView view_pinyin = (TextView) back_view.findViewById(R.id.pinyin);
			View btn_play = back_view
					.findViewById(R.id.btn_play);
			TextView view_term = (TextView) back_view.findViewById(R.id.term);
			// All back controls start visible; the btn_twit button may be hidden again below.
			btn_addFavourite.setVisibility(View.VISIBLE);
			btn_play.setVisibility(View.VISIBLE);
			view_pinyin.setVisibility(View.VISIBLE);
			view_term.setVisibility(View.VISIBLE);

			// The icon shows the stored favourite state as it is when the card is built.
			if (SharedClass.helper.isFavourite(t.getId())) {
				btn_addFavourite
						.setBackgroundResource(R.drawable.add_like);
			} else {
				btn_addFavourite.setBackgroundResource(R.drawable.dislike);
			}
			// The position goes in the tag, and each handler looks the term up through getGroup.
			// The faces and the other buttons below use the same scheme.
			btn_addFavourite.setTag(Integer.valueOf(position));
			btn_addFavourite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer) v.getTag();

					// The state is read again at click time, so each tap toggles both the icon and
					// the stored favourite. For example, a favourite term gets the dislike icon
					// and deleteFav.
					if (SharedClass.helper
							.isFavourite(TermCardAdapter.this.getGroup(pos)
									.getId())) {
						v.setBackgroundResource(R.drawable.dislike);
						SharedClass.helper
								.deleteFav(TermCardAdapter.this.getGroup(pos)
										.getId());
					} else {
						v.setBackgroundResource(R.drawable.add_like);
						SharedClass.helper.addFav(TermCardAdapter.this
								.getGroup(pos));
					}

				}
			});
			view_term.setText(term);
			view_pinyin.setText(pinyin);
			back_view.setTag(Integer.valueOf(position));
			front_view.setTag(Integer.valueOf(position));
			btn_play.setTag(Integer.valueOf(position));

			// A tap on the front uses page 0, so after the half turn SwapViews shows the back. The
			// front never shows the share buttons.
			front_view.setOnClickListener(new ClickPlayListener(true, 0, container));
			front_view.findViewById(R.id.btn_fb).setVisibility(View.GONE);
			front_view.findViewById(R.id.btn_twit).setVisibility(View.GONE);

			back_view.findViewById(R.id.btn_fb).setTag(Integer.valueOf(position));
			back_view.findViewById(R.id.btn_fb).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							Term open_target = getGroup(position);
							// Does nothing when the activity is gone or closing.
							if (mContext == null || mContext.isFinishing())
								return;

							// The caption reads translate, then in parentheses the pinyin label
							// with pinyin and the main-language label with term. The bundle is
							// stored in SharedClass.fb_params and passed with the activity to
							// SharedClass.fb.publish. Nothing happens when SharedClass.fb is null.
							if (SharedClass.fb != null) {
								SharedClass.fb_params = new Bundle();
								String caption = open_target.getTranslate()
										+ " ("
										+ mContext.getString(R.string.pinyin)
										+ ": "
										+ open_target.getTranslatePinYin()
										+ " / "
										+ mContext
												.getString(R.string.main_lang)
										+ ": " + open_target.getTerm() + ")";
								SharedClass.fb_params
										.putString("caption", caption);
								SharedClass.fb_params
										.putString(
												"name",
												mContext.getString(R.string.shareword_fb_word));
								SharedClass.fb_params
										.putString(
												"description",
												mContext.getString(R.string.shareword_fb_title));
								SharedClass.fb_params
										.putString(
												"picture",
												mContext.getString(R.string.share_icon));
								SharedClass.fb_params
										.putString(
												"link",
												mContext.getString(R.string.share_link));
								SharedClass.fb
										.publish(mContext, SharedClass.fb_params);
							}
						}
					});

			// btn_twit stays visible only when SharedClass.isExist finds the package named by
			// R.string.twit_name.
			if (!SharedClass.isExist(mContext,
					mContext.getString(R.string.twit_name))) {
				back_view.findViewById(R.id.btn_twit).setVisibility(View.GONE);
			}

			back_view.findViewById(R.id.btn_twit).setTag(
					Integer.valueOf(position));
			back_view.findViewById(R.id.btn_twit).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							Term open_target = getGroup(position);

							if (mContext == null || mContext.isFinishing())
								return;

							// Searches the activities that accept a plain-text ACTION_SEND for one
							// in that package, then targets it directly with an explicit
							// component.
							PackageManager pm = mContext.getPackageManager();
							List<ResolveInfo> appsList = pm
									.queryIntentActivities(
											new Intent(Intent.ACTION_SEND,
													null).setType("text/plain"),
											0);
							for (ResolveInfo info : appsList) {
								String packageName = info.activityInfo.packageName;
								if (packageName
										.equals(mContext
												.getString(R.string.twit_name))) {
									ComponentName name = new ComponentName(
											packageName, info.activityInfo.name);
									Intent i = new Intent(
											Intent.ACTION_SEND);
									i.setComponent(name);

									String share_word = mContext
											.getString(R.string.shareword_twitter_word);
									share_word += open_target.getTranslate()
											+ " / "
											+ mContext
													.getString(R.string.pinyin)
											+ ": "
											+ open_target.getTranslatePinYin()
											+ " / "
											+ mContext
													.getString(R.string.main_lang)
											+ ": " + open_target.getTerm()
											+ ". ";
									String url = mContext
											.getString(R.string.share_link);
									// Keeps message plus url within 140 characters by cutting the
									// word part to 140 minus the url length minus 3 and adding
									// "...". For example, a 20-character url allows 117
									// characters, so a 130-character share_word becomes 117 + 3 =
									// 120, and 140 with the url.
									if (share_word.length() > (140
											- url.length() - 3)) {
										share_word = share_word.substring(0,
												(140 - url.length() - 3))
												+ "...";
									}
									share_word += url;

									i.putExtra(Intent.EXTRA_TEXT, share_word);
									mContext.startActivity(i);
									// Stops after the first match; when nothing matches, nothing
									// is sent.
									return;
								}
							}
						}
					});

			// A tap on the back uses page 1, so SwapViews turns the card to the front.
			back_view.setOnClickListener(new ClickPlayListener(true, 1, container));

			back_view.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (mContext == null || mContext.isFinishing())
						return false;

					// Registering only around openContextMenu lets the activity build the menu for
					// this view once, and leaves the view unregistered afterward.
					mContext.registerForContextMenu(v);
					mContext.openContextMenu(v);
					mContext.unregisterForContextMenu(v);
					return true;
				}
			});

			// The play button has no rotation and page -1, so it tries to play whatever
			// SharedClass.auto_play says.
			btn_play.setOnClickListener(new ClickPlayListener());
			
			// SET VIEW
			t.setFrontView(front_view);
			t.setBackView(back_view);
			t.setView(view);
						
		}

		return view;
	}
	
	/**
	 * Appends to the shared list and builds the card for the new last position; it does not call
	 * notifyDataSetChanged.
	 */
	public View addTerm(Term term) {
		this.terms.add(term);
		return getView(getGroupCount()-1);
	}
	

	/**
	 * change says whether a tap flips the card. page is the tapped face (0 front, 1 back) or -1
	 * for none, and container is the view that rotates.
	 */
	class ClickPlayListener implements View.OnClickListener {
		boolean change;
		int page;
		ViewGroup container;
		Rotate3dAnimation rotation;

		public ClickPlayListener(boolean change) {
			this.change = change;
			this.page = -1;
			this.container = null;
		}

		public ClickPlayListener(boolean change, int page, ViewGroup container) {
			this.change = change;
			this.page = page;
			this.container = container;
		}

		public ClickPlayListener() {
			this.change = false;
			this.page = -1;
			this.container = null;
		}

		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Term open_target = getGroup(position);
			
			if (change) {
				applyRotation(open_target, 0, 90, container,
						page);
			}
			open_target.setExpand(true);
			boolean auto = true;
			// Taps on a face play only when SharedClass.auto_play is on.
			if (!SharedClass.auto_play && page > -1) {
				auto = false;
			}
			if (auto) {
				// With no sample yet, this starts the load, which plays once done because expanded
				// was just set. With a sample id but prepared still false, the tap plays nothing.
				if (open_target.getMP() <= 0) {
					try {
						open_target.createMP(TermCardAdapter.this.mContext, TermCardAdapter.this.sp);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (open_target.isMPPrepared()) {
					open_target.playSound(TermCardAdapter.this.sp);
				}
			}

		}

		private void applyRotation(Term t, float start, float end,
				ViewGroup mContainer, int page) {
			// Find the center of the container
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			// Create a new 3D rotation with the supplied parameter
			// The animation listener is used to trigger the next animation
			rotation = new Rotate3dAnimation(start, end, centerX, centerY,
					270.0f, true);
			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimationListener(new DisplayNextView(t,
					mContainer, page, this));

			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Disables taps on both faces while the first half turns, so a second tap can't start an
	 * overlapping flip. It then re-enables them and queues SwapViews on the container.
	 */
	class DisplayNextView implements Animation.AnimationListener {
		Term term;
		int page;
		ViewGroup mContainer;
		private ClickPlayListener click_listener;

		private DisplayNextView(Term t, ViewGroup mContainer, int page,
				ClickPlayListener listener) {
			this.click_listener = listener;
			this.term = t;
			this.page = page;
			this.mContainer = mContainer;
		}

		public void onAnimationStart(Animation animation) {
			try {
				term.getBackView().setClickable(false);
				term.getFrontView().setClickable(false);
			} catch (Exception e) {

			}
		}

		public void onAnimationEnd(Animation animation) {
			SharedClass.appendLog("Animat End");
			try {
				term.getBackView().setClickable(true);
				term.getFrontView().setClickable(true);
				mContainer.post(new SwapViews(page, mContainer, this.term));
			} catch (Exception e) {

			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	class SwapViews implements Runnable {
		private final int page;
		ViewGroup mContainer;
		Term term;

		public SwapViews(int p, ViewGroup mContainer, Term t) {
			page = p;
			this.mContainer = mContainer;
			this.term = t;
		}

		public void run() {
			if (mContainer != null) {
				final float centerX = mContainer.getWidth() / 2.0f;
				final float centerY = mContainer.getHeight() / 2.0f;
				Rotate3dAnimation rotation;
				if (this.term.getBackView() != null 
						&& this.term.getFrontView() != null) {

					// page 1 means the back was tapped, so the front is shown and f.setOpenedTerm
					// gets null. Otherwise the back is shown and this term is passed to
					// f.setOpenedTerm.
					if (page == 1) {
						this.term.getBackView().setVisibility(View.GONE);
						this.term.getFrontView().setVisibility(View.VISIBLE);
						this.term.getFrontView().requestFocus();
						f.setOpenedTerm(null);
					} else {
						this.term.getFrontView().setVisibility(View.GONE);
						this.term.getBackView().setVisibility(View.VISIBLE);
						this.term.getBackView().requestFocus();
						f.setOpenedTerm(this.term);
					}
				}

				// The second half goes from 270 to 360 degrees and slows down over 300 ms, so the
				// card turns from edge-on to flat with the new face showing. It runs even when the
				// faces were not swapped.
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY,
						270.0f, false);
				rotation.setDuration(300);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				mContainer.startAnimation(rotation);
			}
		}
	}
}
