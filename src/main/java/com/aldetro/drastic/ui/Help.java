/*
 * Shows the app's help topics, each read from a raw text resource and styled line by line from a
 * short prefix marker. A topic button sends its resource and a TextMode to loadText, which parses
 * on a background thread and then posts the result to the UI thread. The ViewAnimator has three
 * children: 0 is the topic menu, 1 is a single TextView, and 2 is a section view with an index
 * above the content. goBack steps back through these children. In TV mode the section widgets are
 * never looked up, so every topic is shown in the single TextView.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.device.EmulatorSettings;
import app.overlay.KeyMapper;
import font.FocusNavigator;
import font.MenuCallback;

/*
 * Static content in DraStic help section.
 */
public class Help extends Activity implements View.OnClickListener {
	
	/**
	 * Set once in onCreate. When true, contentLayout, indexLayout and scrollView stay null, and
	 * the posted display code never calls showSections.
	 */
	private boolean tvMode;
	private TextView textView;
    private ScrollView scrollView;
	private ViewAnimator animator;
	private LinearLayout indexLayout;
	private LinearLayout contentLayout;
    private FocusNavigator controller;
    /**
     * Set when an index entry scrolls into the content, so that the next back press returns to
     * savedScroll instead of leaving the section view.
     */
    private boolean scrollPending;
	private int savedScroll;
    private KeyMapper keyTranslator;
	
	/**
	 * A single row holding the four topic buttons, passed to FocusNavigator.
	 */
	private static final int[][] buttonIds = {
            {
				R.id.btn_help_instructions, R.id.btn_help_faq,
                R.id.btn_help_changelog, R.id.btn_help_about,
			},
	};
	
	/**
	 * A SECTION line closes the current content block in showSections and gets its own index
	 * entry.
	 */
	enum LineKind {
	    SECTION,
	    PLAIN_TEXT,
	}
	
    /**
     * One parsed line, including its trailing newline; styling spans are set directly on its
     * Spannable.
     */
    private class TextLine {
        public Spannable text;
        public LineKind kind;

        public TextLine(String text, LineKind kind) {
            this.text = new SpannableString(text);
            this.kind = kind;
        }

        public int length() {
            return this.text.length();
        }

        public void setSpan(Object what, int start, int end, int flags) {
            this.text.setSpan(what, start, end, flags);
        }
    }
	
	/**
	 * Decides which marker starts a section: SECTIONED_TEXT uses <t1> and FAQ_TEXT uses <b>.
	 * PLAIN_TEXT has no sections and shows in textView.
	 */
	enum TextMode {
		PLAIN_TEXT,
	    SECTIONED_TEXT,
	    FAQ_TEXT,
	}
	
	/**
	 * Decides by the displayed child: the menu finishes the activity, plain text is cleared and
	 * returns to the menu, and the section view is handled below.
	 */
	private void goBack() {
		if (animator.getDisplayedChild() == 0) {
			finish();
		} else if (animator.getDisplayedChild() == 1) {
			textView.setText("");
			animator.setDisplayedChild(0);
		} else if (animator.getDisplayedChild() == 2) {
            // After an index jump, one back press scrolls back to where the reader was and stays
            // in the section view; a second press clears both layouts and returns to the menu.
            if (scrollPending) {
                scrollView.smoothScrollTo(0, savedScroll);
                scrollPending = false;
            } else {
    			contentLayout.removeAllViews();
    			indexLayout.removeAllViews();
        		animator.setDisplayedChild(0);
            }
		}
	}

    /**
     * Splits the lines into content blocks, with one index entry per SECTION line. Each SECTION
     * line closes the current block and starts a new block that begins with that heading. For
     * example, lines [A, S1, B, S2, C] give blocks [A], [S1 B], [S2 C] and index entries [S1, S2].
     */
    private void showSections(List<TextLine> normalText) {
		LayoutInflater inflater = this.getLayoutInflater();
		TextView blockView, indexEntry;
		
		contentLayout.removeAllViews();
		indexLayout.removeAllViews();
		
		if (normalText != null && normalText.size() > 0) {
			blockView = (TextView) inflater.inflate(R.layout.help_text_view, null);
			blockView.setTypeface(Typeface.MONOSPACE);
			int indexPos = 0;
			for (final TextLine textLine : normalText) {
				if (textLine.kind == LineKind.SECTION) {
					indexEntry = (TextView) inflater.inflate(R.layout.help_text_view, null);
					indexEntry.setTypeface(Typeface.MONOSPACE);
					indexEntry.append(textLine.text);
					// Adds the block built so far before the new one starts. The first time, this
					// is the text before any heading, and that block is added even when it is
					// empty.
					contentLayout.addView(blockView);
					
                    indexEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The index entry's tag holds the section's content view
                            TextView headerView = (TextView) view.getTag();
                            savedScroll = scrollView.getScrollY();
                            // The block's top is its offset inside contentLayout, and
                            // indexLayout's height is added to it to get the scroll target.
                            scrollView.smoothScrollTo(0, headerView.getTop() +
                                                      indexLayout.getHeight());
                            scrollPending = true;
                        }
                    });

					// Only changes the colour while the entry is pressed. Returning false leaves
					// the event unconsumed, so the click listener still runs.
					indexEntry.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							TextView entry = (TextView) view;
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								entry.setTextColor(getResources().getColor(R.color.item_highlight));
								break;
							case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
								entry.setTextColor(getResources().getColor(R.color.item_big));
								break;
							}
							return false;
						}
					});

					// indexPos keeps the entries in the order the sections appear.
					indexLayout.addView(indexEntry, indexPos++);
					blockView = (TextView) inflater.inflate(R.layout.help_text_view, null);
					blockView.setTypeface(Typeface.MONOSPACE);
					// The new block becomes the entry's scroll target, and the heading itself is
					// appended to it just below.
					indexEntry.setTag(blockView);
				}
				blockView.append(textLine.text);
			}
			contentLayout.addView(blockView);
		}
	}
	
	/**
	 * Only starting the thread is synchronized; reading and parsing run on the new thread. Each
	 * line is checked for one leading marker, which is stripped: <b> bold, <t1> 1.2x bold, <t2>
	 * 1.1x bold, <c1> centred 1.2x bold, <c2> centred 0.8x bold, <i> italic, and "- " a bullet.
	 * Any other line is kept as it is. An IOException ends reading but keeps the lines already
	 * parsed.
	 */
	private synchronized void loadText(final int resId, final TextMode mode) {
	    (new Thread(new Runnable() {
			public void run() {
			    final long startTime = System.currentTimeMillis();
				final List<TextLine> normalText = new ArrayList<TextLine>();
				int length = 0, pos = 0;
				try (InputStream is = getApplicationContext().getResources().openRawResource(resId);
                     InputStreamReader isr = new InputStreamReader(is);
                     BufferedReader br = new BufferedReader(isr)) {
                    String line;
					while ((line = br.readLine()) != null) {
                        LineKind kind = LineKind.PLAIN_TEXT;
                        TextLine textLine;
                        Spannable sp;
                        // The final span is applied across the whole line. Unmarked lines leave it
                        // null, so pos and length left over from an earlier line are never used.
                        Object span = null;
                        if (line.startsWith("<b>")) {
                        	if (mode == TextMode.FAQ_TEXT) {
                                kind = LineKind.SECTION;
                        	}
                            line = line.substring(3);
                            // readLine drops the newline, so one is added back because all the
                            // lines are appended into one TextView. The spans also cover this
                            // newline.
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            span = new StyleSpan(Typeface.BOLD);
                        } else if (line.startsWith("<t1>")) {
                        	if (mode == TextMode.SECTIONED_TEXT) {
                                kind = LineKind.SECTION;
                        	}
                            line = line.substring(4);
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            sp.setSpan(new RelativeSizeSpan(1.2f), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span = new StyleSpan(Typeface.BOLD);
                        } else if (line.startsWith("<t2>")) {
                            line = line.substring(4);
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            sp.setSpan(new RelativeSizeSpan(1.1f), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span = new StyleSpan(Typeface.BOLD);
                        } else if (line.startsWith("<c1>")) {
                            line = line.substring(4);
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            sp.setSpan(new RelativeSizeSpan(1.2f), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp.setSpan(new StyleSpan(Typeface.BOLD), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                        } else if (line.startsWith("<c2>")) {
                            line = line.substring(4);
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            sp.setSpan(new RelativeSizeSpan(0.8f), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sp.setSpan(new StyleSpan(Typeface.BOLD), pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                        } else if (line.startsWith("<i>")) {
                            line = line.substring(3);
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            span = new StyleSpan(Typeface.ITALIC);
                        } else if (line.startsWith("- ")) {
                        	line = line.substring(2);
                        	textLine = (new TextLine(line + '\n', kind));
                        	sp = textLine.text;
                            pos = 0;
                            length = textLine.length();
                            // The argument is the gap, in pixels, between the bullet and the text.
                            span = new BulletSpan(8);
                        } else {
                            textLine = (new TextLine(line + '\n', kind));
                            sp = textLine.text;
                        }
                        if (span != null) {
                        	textLine.setSpan(span, pos, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        normalText.add(textLine);
					}
				} catch (IOException e) {
					// ignore
				}
                // An empty or unreadable resource posts nothing, so the menu stays on screen.
                if (normalText.size() > 0) {
                    long delay = System.currentTimeMillis() - startTime;
                    // Makes the result show at least 250 ms after loading began. If parsing took
                    // 90 ms the delay is 160 ms; if it took 300 ms, or the clock went backwards,
                    // the delay is 0.
                    if (delay < 0 || delay >= 250) {
                        delay = 0;
                    } else {
                        delay = 250 - delay;
                    }
                    // Posting through the animator runs the view updates on the UI thread.
                    animator.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first, so a topic loaded twice by a quick second tap shows
                            // once.
                            textView.setText("");
                            if (tvMode) {
                                for (final TextLine textLine : normalText) {
                                    textView.append(textLine.text);
                                }
                            } else {
                                switch (mode) {
                                case SECTIONED_TEXT:
                                case FAQ_TEXT:
                                    showSections(normalText);
                                    // The return skips the switch to child 1 at the end.
                                    animator.setDisplayedChild(2);
                                    return;
                                default:
                                    for (final TextLine textLine : normalText) {
                                        textView.append(textLine.text);
                                    }
                                    break;
                                }
                            }
                            animator.setDisplayedChild(1);
                        }
                    }, delay);
                }
			}
		})).start();
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null translation means the event is consumed and not dispatched.
        KeyEvent translated = keyTranslator.translate(event);
        return (translated == null ? true : super.dispatchKeyEvent(translated));
    }

	/**
	 * The back button goes to goBack, each topic button loads its resource in its mode, and any
	 * other id is ignored.
	 */
	@Override
	public void onClick(View view) {
		final int resId;
		final TextMode mode;
		switch (view.getId()) {
		case R.id.btn_help_back:
			goBack();
			return;
		case R.id.btn_help_instructions:
			resId = R.raw.drastic_readme;
			mode = TextMode.SECTIONED_TEXT;
			break;
		case R.id.btn_help_about:
			resId = R.raw.help_about;
			mode = TextMode.PLAIN_TEXT;
			break;
		case R.id.btn_help_changelog:
			resId = R.raw.help_changelog;
			mode = TextMode.PLAIN_TEXT;
			break;
		case R.id.btn_help_faq:
			resId = R.raw.help_faq;
			mode = TextMode.FAQ_TEXT;
			break;
		default:
			return;
		}
		loadText(resId, mode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated from saved state before the settings are loaded, it
        // returns result 4113 and finishes before any view or controller is set up. controller
        // then stays null, which is why the lifecycle methods check it.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            setResult(4113);
            finish();
            return;
        }

		// The assignment inside the condition both stores tvMode and picks the theme and layout.
		if ((tvMode = ControllerUtil.isTv(this))) {
		    setTheme(R.style.AppTvTheme);
		    setContentView(R.layout.help_tv);
		} else {
			setContentView(R.layout.help);
            contentLayout = (LinearLayout) findViewById(R.id.help_content_layout);
            indexLayout = (LinearLayout) findViewById(R.id.help_index_layout);
            scrollView = (ScrollView) findViewById(R.id.set_content);
		}

		scrollPending = false;
		savedScroll = 0;
		
		((LinearLayout)findViewById(R.id.btn_help_back)).setOnClickListener(this);
		
		animator = (ViewAnimator) findViewById(R.id.help_animator);
	    Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	    animator.setInAnimation(in);
	    animator.setOutAnimation(out);

	    textView = ((TextView) findViewById(R.id.tw_help));
		textView.setTypeface(Typeface.MONOSPACE);

		((TextView) findViewById(R.id.btn_help_instructions)).setOnClickListener(this);
		((TextView) findViewById(R.id.btn_help_faq)).setOnClickListener(this);
		((TextView) findViewById(R.id.btn_help_changelog)).setOnClickListener(this);
		((TextView) findViewById(R.id.btn_help_about)).setOnClickListener(this);
		
		// The native version string is the fallback. It is replaced by the package's versionName +
		// " build " + versionCode when that is available, and any exception keeps the fallback.
		String version = DraSticJNI.getVersionString(0);
		try {
			final PackageManager pm = this.getPackageManager();
			if (pm != null) {
				final PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
				if (info != null) {
					version = info.versionName + " build " + info.versionCode;
				}
			}
		} catch (Exception e) {}
		((TextView) findViewById(R.id.help_version)).setText(version);

		// FocusNavigator's back callback and the on-screen back button share goBack.
		controller = new FocusNavigator(this, buttonIds, new MenuCallback() {
			@Override
			public void onBack() {
				goBack();
			}
		});

        keyTranslator = KeyMapper.getInstance();
	}
	
	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (controller != null) {
			controller.onResume();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key-down is handed to FocusNavigator, and its return value decides whether the key
		// was handled.
		return controller.onKeyDown(event.getKeyCode());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-ups are never consumed here.
		return false;
	}

}
