/*
 * Builds a settings screen whose radio groups and toggle write card-face, sound-speed and
 * auto-play choices through SharedClass setters, while onResume reads SharedClass's static type,
 * sound_speed and auto_play back into the same controls. onCreateView inflates the layout and
 * appends rows made from setting_list_item to container layouts, wiring each row to a browser
 * link, a mail composer, or an info screen. After the activity is created, share() lists
 * activities that accept plain-text ACTION_SEND and hands them, behind three fixed slots, to
 * ShareAdapter, which builds one row per entry into setting_share. The view fields are assigned
 * only in onCreateView, so onResume and share() depend on it having run first.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingFragment extends Fragment {
	private RadioGroup card_face_group, speed_setting;
	private RadioButton face_main, face_translate, face_pinyin;
	private RadioButton speed_slow, speed_normal, speed_fast;
	private LayoutInflater inflater;
	private LinearLayout setting_play_auto;
	private LinearLayout setting_ixnevex, setting_share;
	private ToggleButton auto_play_value;

	/**
	 * Maps the checked speed button to code 1, 2 or 3 (slow, normal, fast) for
	 * SharedClass.setSoundSpeedPreference; an id that matches no button, such as -1 when the group
	 * is cleared, stores nothing.
	 */
	private RadioGroup.OnCheckedChangeListener speed_change_listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Compares against the buttons' ids, so the button fields must already be assigned by
			// onCreateView before any check change can arrive.
			if (checkedId == speed_slow.getId()) {
				SharedClass.setSoundSpeedPreference(getActivity(), 1);
			} else if (checkedId == speed_normal.getId()) {
				SharedClass.setSoundSpeedPreference(getActivity(), 2);
			} else if (checkedId == speed_fast.getId()) {
				SharedClass.setSoundSpeedPreference(getActivity(), 3);
			}
		}
	};

	/**
	 * Same scheme as the speed listener: face_main, face_translate and face_pinyin map to 1, 2 and
	 * 3 for SharedClass.setCardFacePreference, and an unmatched id stores nothing.
	 */
	private RadioGroup.OnCheckedChangeListener card_face_change_listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == face_main.getId()) {
				SharedClass.setCardFacePreference(getActivity(), 1);
			} else if (checkedId == face_translate.getId()) {
				SharedClass.setCardFacePreference(getActivity(), 2);
			} else if (checkedId == face_pinyin.getId()) {
				SharedClass.setCardFacePreference(getActivity(), 3);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting, container, false);

		card_face_group = (RadioGroup) v.findViewById(R.id.card_face_group);
		face_main = (RadioButton) v.findViewById(R.id.face_main);
		face_translate = (RadioButton) v.findViewById(R.id.face_translate);
		face_pinyin = (RadioButton) v.findViewById(R.id.face_pinyin);
		// The listener is attached before onResume calls check(), so a check there that changes
		// the selection also fires it and writes the same value back through the setter.
		card_face_group.setOnCheckedChangeListener(card_face_change_listener);
		speed_setting = (RadioGroup) v.findViewById(R.id.sound_group);
		speed_slow = (RadioButton) v.findViewById(R.id.sound_slow);
		speed_normal = (RadioButton) v.findViewById(R.id.sound_normal);
		speed_fast = (RadioButton) v.findViewById(R.id.sound_fast);
		speed_setting.setOnCheckedChangeListener(speed_change_listener);

		setting_play_auto = (LinearLayout) v.findViewById(R.id.setting_autoplay);
		// Inflated with a null parent, so the item root's layout attributes are dropped and
		// addView gives it the container's default layout params.
		View setting_item = inflater.inflate(R.layout.setting_list_item, null);
		// The auto-play row hides icon and arrow and shows the toggle instead, turning the generic
		// list item into a switch row.
		setting_item.findViewById(R.id.setting_item_icon)
				.setVisibility(View.GONE);
		setting_item.findViewById(R.id.setting_arrow).setVisibility(View.GONE);
		((TextView) setting_item.findViewById(R.id.setting_item_name))
				.setText(getActivity().getString(R.string.auto_play));
		auto_play_value = (ToggleButton) setting_item
				.findViewById(R.id.setting_value_toogle);
		auto_play_value.setVisibility(View.VISIBLE);
		auto_play_value
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes on every change, including the one setChecked in onResume causes
						// when the stored value differs from the toggle's current state.
						if (isChecked) {
							SharedClass.setAutoPlay(getActivity(), true);
						} else {
							SharedClass.setAutoPlay(getActivity(), false);
						}
					}
				});
		setting_item.findViewById(R.id.setting_spacer).setVisibility(View.GONE);
		setting_play_auto.addView(setting_item);

		// Four rows go into this block in order (about, feedback, follow, like); their backgrounds
		// bg_round_top, bg_border, bg_border, bg_round_bottom make them read as one grouped panel.
		setting_ixnevex = (LinearLayout) v.findViewById(R.id.setting_ixnevex);
		setting_item = inflater.inflate(R.layout.setting_list_item, null);
		((ImageView) setting_item.findViewById(R.id.setting_item_icon))
				.setImageResource(R.drawable.info_inside);
		((TextView) setting_item.findViewById(R.id.setting_item_name))
				.setText(getActivity().getString(R.string.about_ixnevex));
		setting_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The link string is found by resource name through SharedClass.getResource;
					// any exception, including no app able to handle the VIEW intent, is
					// swallowed, so the tap just does nothing.
					String url = getActivity()
							.getString(
									SharedClass.getResource(getActivity(),
											"ixnevex_link", "string"));
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					getActivity().startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		setting_item.findViewById(R.id.bg_controller)
				.setBackgroundResource(R.drawable.bg_round_top);
		setting_ixnevex.addView(setting_item);

		// setting_item still refers to the about row at this point, so this hides that row's
		// spacer before the variable is reused for the next row.
		setting_item.findViewById(R.id.setting_spacer).setVisibility(View.GONE);
		setting_item = inflater.inflate(R.layout.setting_list_item, null);
		((ImageView) setting_item.findViewById(R.id.setting_item_icon))
				.setImageResource(R.drawable.feedback);
		((TextView) setting_item.findViewById(R.id.setting_item_name))
				.setText(getActivity().getString(R.string.feedback_support));
		setting_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setType("text/plain");
					// Every "%" in feedback_email is replaced by app name, " v", versionName, "
					// Pro" when SharedClass.pro is set, and " (Android)"; for app name "Cards",
					// version "2.1" and pro false that gives "Cards v2.1 (Android)". A
					// NameNotFoundException from getPackageInfo lands in the catch below.
					intent.putExtra(
							Intent.EXTRA_SUBJECT,
							getActivity()
									.getString(R.string.feedback_email)
									.replace(
											"%",
											getString(R.string.app_name)
													+ " v"
													+ getActivity()
															.getPackageManager()
															.getPackageInfo(
																	getActivity()
																			.getPackageName(),
																	0).versionName
													+ ((SharedClass.pro) ? " Pro"
															: "")
													+ " (Android)"));
					intent.putExtra(Intent.EXTRA_TEXT, "");
					// A mailto URI carrying the support address is what lets ACTION_SENDTO resolve
					// to mail apps with the recipient filled in.
					intent.setData(Uri.parse("mailto:"
							+ getString(R.string.email_ixnevex)));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		setting_item.findViewById(R.id.bg_controller)
				.setBackgroundResource(R.drawable.bg_border);
		setting_ixnevex.addView(setting_item);

		setting_item = inflater.inflate(R.layout.setting_list_item, null);
		((ImageView) setting_item.findViewById(R.id.setting_item_icon))
				.setImageResource(R.drawable.twit_inside);
		((TextView) setting_item.findViewById(R.id.setting_item_name))
				.setText(getActivity().getString(R.string.follow_twitter));
		setting_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On large screens InfoFragment replaces main_fragment and is pushed onto the back
				// stack so Back returns to settings; otherwise a separate Info activity starts.
				// Both paths carry the same "target" extra.
				if (SharedClass.isLargeScreen(getActivity())) {
					Fragment newFragment = new InfoFragment();

					Bundle args = new Bundle();
					args.putString("target", "twitter");
					newFragment.setArguments(args);

					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.main_fragment, newFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				} else {
					Intent intent = new Intent(getActivity(), Info.class);
					intent.putExtra("target", "twitter");
					startActivity(intent);
				}
			}
		});
		setting_item.findViewById(R.id.bg_controller)
				.setBackgroundResource(R.drawable.bg_border);
		setting_ixnevex.addView(setting_item);

		setting_item = inflater.inflate(R.layout.setting_list_item, null);
		((ImageView) setting_item.findViewById(R.id.setting_item_icon))
				.setImageResource(R.drawable.facebook_inside);
		((TextView) setting_item.findViewById(R.id.setting_item_name))
				.setText(getActivity().getString(R.string.like_fb));
		setting_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same two-way routing as the follow row, differing only in the "target" value
				// passed.
				if (SharedClass.isLargeScreen(getActivity())) {
					Fragment newFragment = new InfoFragment();

					Bundle args = new Bundle();
					args.putString("target", "facebook");
					newFragment.setArguments(args);

					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.main_fragment, newFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				} else {
					Intent intent = new Intent(getActivity(), Info.class);
					intent.putExtra("target", "facebook");
					startActivity(intent);
				}
			}
		});
		setting_item.findViewById(R.id.bg_controller)
				.setBackgroundResource(R.drawable.bg_round_bottom);
		setting_ixnevex.addView(setting_item);

		// Only looked up here; its rows are added later by share(), once the activity exists.
		setting_share = (LinearLayout) v.findViewById(R.id.setting_share);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// extendToken is called only when SharedClass.fb is non-null.
		if (SharedClass.fb != null) {
			SharedClass.fb.extendToken();
		}

		// Codes 1, 2 and 3 select the matching face button; any other stored value falls back to
		// face_main.
		switch (SharedClass.type) {
		case 1:
			card_face_group.check(face_main.getId());
			break;
		case 2:
			card_face_group.check(face_translate.getId());
			break;
		case 3:
			card_face_group.check(face_pinyin.getId());
			break;
		default:
			card_face_group.check(face_main.getId());
			break;
		}

		// Only the comparison with 1.0 matters: 0.75 selects slow, 1.25 selects fast, and exactly
		// 1.0 selects normal.
		speed_setting.check(SharedClass.sound_speed < 1.0f ? speed_slow.getId()
				: (SharedClass.sound_speed > 1.0f ? speed_fast.getId() : speed_normal.getId()));

		if (SharedClass.auto_play) {
			auto_play_value.setChecked(true);
		} else {
			auto_play_value.setChecked(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called here rather than in onCreate because share() needs the activity and the
		// setting_share view, both available only after onCreateView.
		share();
	}

	public void share() {
		final PackageManager pm = getActivity().getPackageManager();
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("text/plain");

		// Returns every activity that declares it handles ACTION_SEND with text/plain.
		List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
		ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		// placeholders for the rating, email and Facebook rows
		apps.add(null);
		apps.add(null);
		apps.add(null);
		// Keeps only activities whose package equals the twit_name string; a package exposing
		// several such activities adds one row for each.
		for (ResolveInfo app : launchables) {
			String package_name = app.activityInfo.packageName;
			if (package_name.equals(getActivity().getString(
					SharedClass.getResource(getActivity(), "twit_name",
							"string")))) {
				apps.add(app);
			}
		}

		if (apps.size() > 0) {
			setting_share.setVisibility(View.VISIBLE);

			Collections.sort(launchables,
					new ResolveInfo.DisplayNameComparator(pm));
			ShareAdapter share_adapter = new ShareAdapter(pm, apps);
			// getView is given a null convertView, so each index gets a freshly inflated row that
			// is then added straight to setting_share.
			for (int i = 0; i < share_adapter.getCount(); i++) {
				View new_view = share_adapter.getView(i, null, null);
				share_adapter.bindView(i, new_view);
				// The first row drops its spacer so the block starts flush with its header.
				if (i == 0) {
					new_view.findViewById(R.id.setting_spacer).setVisibility(
							View.GONE);
				}
				setting_share.addView(new_view);
			}
		} else {
			setting_share.setVisibility(View.GONE);
		}
	}

	/**
	 * Used only as a row factory: positions 0 to 2 correspond to the null placeholder slots and
	 * get fixed actions, and positions above 2 are ResolveInfo share targets.
	 */
	private class ShareAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm = null;
		List<ResolveInfo> apps;

		public ShareAdapter(PackageManager pm, List<ResolveInfo> apps) {
			// Needs getActivity() to be non-null at construction, which holds when share() runs
			// from onActivityCreated.
			super(getActivity(), R.layout.setting_list_item, apps);
			this.pm = pm;
			this.apps = apps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Without a recycled view a new row is inflated with attachToRoot false; with a
				// null parent that also means no parent layout params.
				convertView = newView(parent);
			}

			bindView(position, convertView);

			return (convertView);
		}

		private View newView(ViewGroup parent) {
			return (getActivity().getLayoutInflater().inflate(
					R.layout.setting_list_item, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView) row
					.findViewById(R.id.setting_item_name);
			ImageView icon = (ImageView) row
					.findViewById(R.id.setting_item_icon);
			String name = "";
			int img = 0;

			// Positions 0 to 2 hold nulls, so only indices above 2 may be dereferenced as
			// ResolveInfo.
			if (position > 2) {
				// share_twitter with each "%" replaced by the app name, then a space and
				// share_link; this text becomes EXTRA_TEXT of the share intent.
				String content = getActivity().getString(R.string.share_twitter).replace("%", getString(R.string.app_name))
						+ " " + getActivity().getString(R.string.share_link);
				// Package names are compared against named string resources; a package matching
				// none keeps an empty label and image id 0 but still gets the click listener.
				if (apps
						.get(position)
						.activityInfo.packageName.equals(
								getActivity().getString(
										SharedClass.getResource(getActivity(),
												"fb_name", "string")))) {
					name = apps.get(position).loadLabel(pm) + "";
					img = R.drawable.facebook_inside;
				} else if (apps
						.get(position)
						.activityInfo.packageName.equals(
								getActivity().getString(
										SharedClass.getResource(getActivity(),
												"twit_name", "string")))) {
					name = apps.get(position).loadLabel(pm) + "";
					img = R.drawable.twit_inside;
				} else if (apps
						.get(position)
						.activityInfo.packageName.equals(
								getActivity().getString(
										SharedClass.getResource(getActivity(),
												"readitlater_name", "string")))
						|| apps.get(position).activityInfo.packageName
								.equals(getActivity()
										.getString(
												SharedClass.getResource(
														getActivity(),
														"readitlater_pro",
														"string")))) {
					name = apps.get(position).loadLabel(pm) + "";
					img = R.drawable.readitlater;
				}
				// The listener captures this exact activity, so the tap opens that target directly
				// rather than a chooser.
				row.setOnClickListener(new ShareClickListener(content,
						apps.get(position).activityInfo));
			} else if (position == 0) {
				name = getActivity().getString(R.string.rating);
				img = R.drawable.star;
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							// Opens market_link followed by the package name with request code
							// RATE_NOW so the host activity can react to the result; if that
							// throws, share_link is opened instead, and an exception from that
							// second attempt is not caught.
							getActivity().startActivityForResult(new Intent(
									Intent.ACTION_VIEW, Uri.parse(getActivity()
											.getString(R.string.market_link)
											+ getActivity().getPackageName())),
									SharedClass.RATE_NOW);
						} catch (Exception e) {
							getActivity().startActivityForResult(new Intent(
									Intent.ACTION_VIEW, Uri
											.parse(getActivity().getString(
													R.string.share_link))),
									SharedClass.RATE_NOW);
						}

					}
				});
			} else if (position == 1) {
				// A literal label, not a string resource like the other fixed rows.
				name = "Email";
				img = R.drawable.feedback;
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_SENDTO);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_SUBJECT,
									getString(R.string.share_email).replace(
											"%", getString(R.string.app_name)));
							intent.putExtra(
									Intent.EXTRA_TEXT,
									"https://play.google.com/store/apps/details?id="
											+ getActivity().getPackageName());
							// A bare mailto with no address leaves the recipient for the user to
							// fill in.
							intent.setData(Uri.parse("mailto:"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else if (position == 2) {
				name = getActivity().getString(R.string.facebook);
				img = R.drawable.facebook_inside;
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The post parameters are stored in the static SharedClass.fb_params
						// before publish is called, and nothing happens when SharedClass.fb is
						// null.
						if (SharedClass.fb != null) {
							SharedClass.fb_params = new Bundle();
							SharedClass.fb_params.putString("caption", " ");
							SharedClass.fb_params.putString("name",
									getActivity().getString(
											R.string.share_fb_title));
							SharedClass.fb_params.putString("description",
									getActivity().getString(
											R.string.share_fb_word));
							SharedClass.fb_params.putString("picture",
									getActivity().getString(
											R.string.share_icon));
							SharedClass.fb_params.putString("link",
									getActivity().getString(
											R.string.share_link));
							SharedClass.fb.publish(getActivity(),
									SharedClass.fb_params);
						}
					}
				});
			}

			// Background depends on the row's place in the list: one row is rounded all round, the
			// first is rounded on top, the last on the bottom, and the rest get borders. With the
			// three slots plus one match (size 4), row 0 is top, rows 1 and 2 are bordered, and
			// row 3 is bottom.
			if (apps.size() == 1) {
				row.findViewById(R.id.bg_controller)
						.setBackgroundResource(R.drawable.bg_round);
			} else if (position == 0) {
				row.findViewById(R.id.bg_controller)
						.setBackgroundResource(R.drawable.bg_round_top);
			} else if (position == apps.size() - 1) {
				row.findViewById(R.id.bg_controller)
						.setBackgroundResource(R.drawable.bg_round_bottom);
			} else {
				row.findViewById(R.id.bg_controller)
						.setBackgroundResource(R.drawable.bg_border);
			}

			label.setText(name);
			icon.setImageResource(img);
		}

		/**
		 * Holds the share text and target activity chosen at bind time for a single row.
		 */
		class ShareClickListener implements View.OnClickListener {
			String content;
			ActivityInfo activity;

			public ShareClickListener(String content, ActivityInfo activity) {
				this.content = content;
				this.activity = activity;
			}

			@Override
			public void onClick(View arg0) {
				// Building the ComponentName from the target's package and activity name makes the
				// intent explicit, so only that activity receives the text.
				ComponentName name = new ComponentName(
						activity.applicationInfo.packageName, activity.name);
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.putExtra(android.content.Intent.EXTRA_TEXT, content);
				i.setComponent(name);
				getActivity().startActivity(i);
			}
		}
	}
}
