/*
 * Holds one flashcard's text and links it to a SoundPool sample and to card views that are built
 * elsewhere. createMP loads the raw sound resource on a background thread. Once the load is done,
 * playback starts on another thread if the card is marked expanded. Both threads lock on the Term,
 * so loads and plays for one card don't interleave. releaseMP unloads the sample and resets its
 * state. removeAccents and containWord give search that ignores case and accents.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.content.Context;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.text.Normalizer;
import java.util.regex.Pattern;

public class Term  {
	/**
	 * The fields start as empty strings, but the constructors copy whatever is passed in,
	 * including null. containWord calls toLowerCase on term, translate and translate_pinyin, so
	 * these three must be non-null.
	 */
	private String term = "", sound_file = "", tid = "", translate = "", translate_pinyin = "", category = "",
			scenario = "";
	// written by the load and play threads, read by the UI thread
	private volatile boolean expanded, prepared;
	/**
	 * sound_id is the SoundPool sample id and is 0 while nothing is loaded. play_id is the last
	 * stream id and is 0 when none is known or play failed.
	 */
	private volatile int sound_id, play_id;
	private View back_view, front_view, view;

	/**
	 * Returns null for null input. On API level 9 and above, NFD splits each accented letter into
	 * its base letter plus combining marks, and the regex strips the marks, so "é" becomes "e".
	 * Older levels use the table lookup below, which covers only the listed letters.
	 */
	public static String removeAccents(String text) {
		String s = text;

		if (text == null){
		s = null;
		} else {
			if (Build.VERSION.SDK_INT < 9) {
				// Each accented character in UNICODE maps to the plain letter
				// at the same index in PLAIN_ASCII
				final String PLAIN_ASCII = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu";
				final String UNICODE = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű";

				StringBuilder sb = new StringBuilder(text.length());
				int n = text.length();
				boolean find = false;
				for (int i = 0; i < n; ++i) {
					char c = text.charAt(i);
					// Characters up to '~' are plain ASCII, so they skip the table lookup.
					int pos = c <= '~' ? -1 : UNICODE.indexOf(c);
					if (pos > -1) {
						find = true;
						sb.append(PLAIN_ASCII.charAt(pos));
					} else {
						sb.append(c);
					}
				}
				// When nothing was replaced, s keeps the original text.
				if (find)
					s = sb.toString();

			} else {

				String nfdNormalizedString = Normalizer.normalize(text,
						Normalizer.Form.NFD);
				Pattern pattern = Pattern
						.compile("\\p{InCombiningDiacriticalMarks}+");
				s = pattern.matcher(nfdNormalizedString).replaceAll("");
			}
		}
		return s;
	}

	public Term(String tid, String term, String translate,String translate_pinyin, String sound_file) {
		this.term = term;
		this.tid = tid;
		this.sound_file = sound_file;
		this.category = "";
		this.translate = translate;
		this.translate_pinyin = translate_pinyin;
		this.back_view = null;
		this.front_view = null;
		this.view = null;
		prepared = false;
	}

	public Term(String tid, String term, String translate,String translate_pinyin, String sound_file,
			String category, String scenario) {
		this(tid, term, translate, translate_pinyin, sound_file);
		this.scenario = scenario;
		this.category = category;
	}

	/**
	 * Copies only the text fields, so the new Term starts with no sample, not expanded and with no
	 * views.
	 */
	public Term duplicate() {
		Term child = new Term(this.tid, this.term, this.translate, this.translate_pinyin,
				this.sound_file, this.category, this.scenario);
		return child;
	}

	/**
	 * Returns at once, so getMP stays 0 until the load thread finishes. Failures inside the load
	 * are logged by that thread rather than thrown here.
	 */
	public void createMP(Context context, SoundPool sp)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
		Thread create = new Thread(new createMPRunnable(context, sp));
		create.start();
	}

	/**
	 * Acts only when a sample is loaded; after this a new createMP call loads it again.
	 */
	public void releaseMP(SoundPool sp) {
		if (this.sound_id > 0) {
			sp.unload(this.sound_id);
			this.prepared = false;
			this.sound_id = 0;
		}
	}

	public int getMP() {
		return sound_id;
	}

	private class createMPRunnable implements Runnable {
		Context context;
		SoundPool sp;

		public createMPRunnable(Context ctx, SoundPool sp) {
			this.context = ctx;
			this.sp = sp;
		}

		public void run() {
			try {
				synchronized (Term.this) {
					// a second tap while the first load is queued keeps that sample
					if (sound_id > 0) {
						return;
					}
					// SharedClass.getResource resolves sound_file to a raw resource id.
					// SoundPool.load returns a sample id before decoding is finished, which is why
					// playRunnable retries play.
					sound_id = this.sp.load(this.context, SharedClass.getResource(
							this.context, Term.this.sound_file, "raw"), 1);
				}
				play_id = 0;
				if (sound_id > 0) {
					prepared = true;
					// A tap sets expanded before it calls createMP, so the sound plays as soon as
					// the load returns.
					if (expanded) {
						Thread play = new Thread(new playRunnable(sp));
						play.start();
					}
				}
			} catch (Exception e) {
				SharedClass.appendLog(e);
			}
		}
	}
	
	private class playRunnable implements Runnable {
		SoundPool sp;

		public playRunnable(SoundPool sp) {
			this.sp = sp;
		}

		public void run() {
			try {
				synchronized (Term.this) {
					// Stops this card's previous stream before starting a new one, so repeated
					// taps don't overlap.
					if (play_id > 0) {
						this.sp.pause(play_id);
						play_id = 0;
					}
					// the sample may still be loading: try for two seconds, then give up
					for (int tries = 0; play_id == 0 && tries < 100; tries++) {
						// Plays at volume 1 on both channels, priority 0, no loop, at the rate in
						// SharedClass.sound_speed. SoundPool.play returns 0 while the sample can't
						// be played yet.
						play_id = this.sp.play(sound_id, 1, 1, 0, 0, SharedClass.sound_speed);
						if (play_id == 0) {
							Thread.sleep(20);
						}
					}
				}
			} catch (Exception e) {
				SharedClass.appendLog(e);
			}
		}
	}


	public String getId() {
		return tid;
	}

	public String getTerm() {
		return this.term;
	}

	public boolean isMPPrepared() {
		return this.prepared;
	}

	public String getTranslatePinYin() {
		return this.translate_pinyin;
	}

	public String getTranslate() {
		return this.translate;
	}

	public String getSoundFile() {
		return this.sound_file;
	}

	public String getCategory() {
		return this.category;
	}

	public String getScenario() {
		return this.scenario;
	}

	/**
	 * True when word, lowercased and stripped of accents, appears anywhere in term, translate or
	 * translate_pinyin treated the same way. An empty word matches every term.
	 */
	public boolean containWord(String word) {
		return (removeAccents(this.term.toLowerCase()).indexOf(
				removeAccents(word.toLowerCase())) > -1 || removeAccents(this.translate.toLowerCase())
				.indexOf(removeAccents(word.toLowerCase())) > -1 || removeAccents(this.translate_pinyin.toLowerCase())
				.indexOf(removeAccents(word.toLowerCase())) > -1) 
				;
	}

	public void setExpand(boolean opt) {
		expanded = opt;
	}

	public boolean getExpand() {
		return expanded;
	}

	public void setBackView(View view) {
		back_view = view;
	}

	public View getBackView() {
		return back_view;
	}

	public void setFrontView(View view) {
		front_view = view;
	}

	public View getFrontView() {
		return front_view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	/**
	 * Does nothing until a sample id exists, so callers load first through createMP.
	 */
	public void playSound(SoundPool sp) {
		if (sound_id > 0) {
			Thread play = new Thread(new playRunnable(sp));
			play.start();
		}
	}
}
