/*
 * Shows and edits one text note stored as a FileEntry. It reads the file through FileCrypto in a
 * chosen charset and shows it either as raw editable text or as Markdown rendered by Markwon. It
 * writes the text back and renames the file when the title or extension changed. The title field,
 * body field, label chips, options menu and a separate edit toolbar share state held in fields
 * here, chiefly file, parentDir, fileExtension, isEditMode, autoEdit, needSave and the UndoHelper
 * history. Text arrives through onCreateView, setFile or newFile, then onStart, and leaves through
 * saveIfModified or setRealEditMode into saveFile, which onPause and onSaveInstanceState also
 * reach.
 */
package ru.mivevan.notepad;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import org.commonmark.node.Link;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listeners.ActionDialogClickListener;
import app.listeners.CharsetChoiceListener;
import app.listeners.CharsetDialogFragment;
import app.listeners.ColorSpanListener;
import app.listeners.ConfirmClickListener;
import app.listeners.DialogClickListener;
import app.listeners.FocusEditorListener;
import app.listeners.ImageInsertListener;
import app.listeners.InsertDateDialogFragment;
import app.listeners.InsertLinkCallback;
import app.listeners.LinkMovementHandler;
import app.listeners.UrlSpanTransformer;
import app.listeners.ActionClickListener;
import app.listeners.NoteEditClickListener;
import app.listeners.NoteFocusListener;
import app.listeners.ThumbnailProvider;
import app.listeners.NoteSaveWatcher;
import app.listeners.NoteTextWatcher;
import app.listeners.NoteTouchListener;
import app.listeners.NoteViewRunnable;
import app.listeners.PrintWebViewClient;
import app.listeners.ShortcutHelper;
import app.listeners.SpanStyleTagHandler;
import app.listeners.SwitchClickListener;
import app.listeners.UndoHelper;
import app.listeners.WidgetUtils;
import ru.mivevan.notepad.lite.R;
import util.Box;
import util.FileUtils;
import storage.FileEntry;

/**
 * Editor state lives in public fields. The listener, watcher and runnable helpers are each built
 * with this fragment as an argument.
 */
public class NoteFragment extends Fragment {

	// Всегда показывать панель редактирования Markdown
	public static boolean markdownEnabled;
	// Статистика последнего подсчета слов
	public static int totalChars;
	public static int totalLines;
	/**
	 * Created in onCreateView over et_note only, so title edits are not in its history.
	 * history.index counts applied records, so index < records.size() means a redo is available.
	 */
	public UndoHelper undoManager;
	/**
	 * View-only mode. When true, onCreateOptionsMenu inflates no menu, setRealEditMode does
	 * nothing, and updateEditToolbar and the menu part of updateTopPanelVisibility return early.
	 * Only setReadOnly assigns it.
	 */
	public boolean IsOnlyView;
	public App app;
	public FileEntry file;
	public FileEntry parentDir;
	/**
	 * File timestamp taken in onPause after saving. onResume compares it with the file to spot a
	 * change made elsewhere. It is null until the first pause.
	 */
	public Long lastModified;
	// Поиск
	public SearchView searchView;
	public Menu menu; // Главное меню
	public MenuItem searchItem;
	public MenuItem searchPrevItem;
	public MenuItem searchPositionItem;
	public MenuItem searchNextItem;
	/**
	 * Current query. searchTextHighlight lowercases it in place when the search is neither case
	 * sensitive nor a regular expression.
	 */
	public String searchText;
	// Список найденных вхождений искомой строки
	public MatchHighlighter search_highlighter;
	public EditText et_title;
	public EditText et_note;
	public ChipGroup tagsLayout;
	public ScrollView scrollView;
	public GestureDetector gestureDetector;
	public MenuItem undoItem;
	public MenuItem redoItem;
	public MenuItem undoAllItem;
	// Markdown
	public MenuItem show_toolbar;
	public MenuItem md_item;
	// Глобальный для поиска строки
	public String lastSearchText = "";
	// Рендерер Markdown
	public Markwon markdownRenderer = null;
	public EditText lastFocusedEdit = null;
	/**
	 * A value of -1 means no saved caret. onStart then moves to the text end (cursorToEnd
	 * preference) or to 0. It is restored from the saved state under iniLastCursorPosition.
	 */
	public int cursorPosition = -1;
	// Переменные для определения двойного нажатия
	public boolean doubleTapPending = false;
	public MenuItem save_item = null;
	public String titleBK = ""; // Заголовок на момент загрузки или сохранения
	/**
	 * Text as last read from or written to the file. applyText shows it and saveFile replaces it
	 * after a successful write.
	 */
	public String initialText = "";
	/**
	 * Sorted label names of this note. setFileWithCharset fills it, and saveLabels writes it only
	 * when labelsChanged is set.
	 */
	public TreeSet<String> labels = new TreeSet<>();
	// Дополнительные параметры редактируемого файла
	public String fileBaseName = "";
	/**
	 * Includes the leading dot, for example ".md". toggleMarkdown can change it before any rename,
	 * so it may differ from originalExtension() until saveFile runs.
	 */
	public String fileExtension = "";
	// Имя нового файла
	public String defaultTitle = "";
	// Пока больше нуля, поиск ссылок в тексте откладывается
	public int loadingDepth = 0;
	public boolean dblClickEdit = true;
	/**
	 * From the autoEdit preference. It keeps the note editable with no separate view mode: the
	 * save item is hidden, setRealEditMode does not flip isEditMode, and loadText does not render
	 * Markdown.
	 */
	public boolean autoEdit = true;
	public boolean isEditMode = false;
	public boolean needSave = false;
	/**
	 * Set by the title/label editing helpers and by the labels dialog. saveLabels clears it, after
	 * writing the labels when a file exists.
	 */
	public boolean labelsChanged = false;
	// Заголовок получен из текста заметки
	public boolean autoTitle = false;
	/**
	 * Bitwise OR of Linkify flags built in onCreateView from the autoURLDetect preference. The
	 * default set {www, email} gives WEB_URLS | EMAIL_ADDRESSES.
	 */
	public int linkify_mask = 0;
	public boolean showMdHint = true;
	public boolean showTxtHint = true;
	/**
	 * Guards scheduleRender so that at most one delayed pass is pending at a time.
	 */
	public boolean renderScheduled = false;

	// Подсчитать количество слов в файле
	public static int countWords(Context context, FileEntry f) {
		// A word is a non-empty piece left after splitting a line on runs of non-word characters.
		// For example, "  Hi, there!" splits into "", "Hi", "there", giving 2 words, 12 chars and
		// 1 line. Char counts exclude line breaks. A non-text note returns 0 with both totals
		// reset, and an IOException returns the words counted so far.
		int words = 0;
		totalChars = 0;
		totalLines = 0;
		if (App.isTextNote(f)) {
			try (InputStream ins = FileCrypto.openDecryptingInput(context, f)) {
				// A null stream returns 0 with the totals still at 0.
				if (ins == null) return 0;
				BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split("\\W+");
					int count = 0;
					for (int i = 0; i < parts.length; i ++) {
						if (!parts[i].isEmpty())
							count ++;
					}
					words += count;
					totalChars += line.length();
					totalLines++;
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return words;
	}

	/**
	 * Builds a new renderer on each call, and applyText calls it each time Markdown is shown.
	 * SoftBreakAddsNewLinePlugin makes single line breaks new lines. The theme plugin sets the
	 * heading break height to 0. The images plugin reads pictures relative to dir. The last plugin
	 * wraps the Link span factory in UrlSpanTransformer.
	 */
	public static Markwon buildMarkwon(Context context, int linkifyMask, FileEntry dir) {
		// Odd table rows get a transparent colour instead of the default tint.
		TableTheme theme = TableTheme.buildWithDefaults(context).tableOddRowBackgroundColor(0x00FFFFFF).build();
		return Markwon.builder(context)
				.usePlugin(SoftBreakAddsNewLinePlugin.create())
				.usePlugin(StrikethroughPlugin.create())
				.usePlugin(LinkifyPlugin.create(linkifyMask))
				.usePlugin(TablePlugin.create(theme))
				.usePlugin(new AbstractMarkwonPlugin() {
					@Override
					public final void configureTheme(MarkwonTheme.Builder builder) {
						builder.headingBreakHeight(0);
					}
				})
				// Images are read from the note's folder; <span style> sets text and fill colours.
				.usePlugin(ImagesPlugin.create().addSchemeHandler(new ThumbnailProvider(context, dir)))
				.usePlugin(HtmlPlugin.create().addHandler(new SpanStyleTagHandler()))
				.usePlugin(new AbstractMarkwonPlugin() {
					@Override
					public final void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
						// getFactory returns null when nothing is registered for Link. Links then
						// keep the default handling and no wrapper is added.
						SpanFactory linkFactory = builder.getFactory(Link.class);
						if (linkFactory != null) {
							builder.setFactory(Link.class, new UrlSpanTransformer(linkFactory));
						}
					}
				})
				.build();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Raised before any view changes, so text set during start is not linkified until the
		// matching decrement at the end of the method.
		loadingDepth++;
		// With no file the note is new. It opens in edit mode with the keyboard shown.
		if (file == null) {
			isEditMode = true;
		}
		if (!isEditMode) {
			makeReadOnly(et_note, true);
			makeReadOnly(et_title, true);
		}
		if (file == null) {
			showKeyboard(true);
		}
		int length = et_note.getText().length();
		// A saved caret beyond the current text, for example after the file was reloaded shorter,
		// is clamped to the length.
		if (cursorPosition > length) {
			cursorPosition = length;
		}
		// Both branches post to the scroll view, so caret and scroll are set after layout.
		// Example: with cursorToEnd on and no saved caret in a 500-char note, the caret goes to
		// 500 and the view scrolls to the bottom. Otherwise a negative position becomes 0 and
		// NoteViewRunnable handles the view.
		if (app.prefs.getBoolean("cursorToEnd", true) && cursorPosition < 0) {
			scrollView.post(() -> {
				cursorPosition = length;
				setCursor(length);
				scrollView.fullScroll(View.FOCUS_DOWN);
			});
		} else {
			if (cursorPosition < 0) {
				cursorPosition = 0;
			}
			scrollView.post(new NoteViewRunnable(this, 1));
		}
		if (--loadingDepth == 0) {
			linkify(et_note.getText());
		}
	}

	// in-place поиск вхождения searchText и подсветка найденных
	public final void searchTextHighlight() {
		// Old highlight spans leave both fields and the match list is emptied first, so an empty
		// or null query just clears the previous search.
		clearSearchSpans(et_title.getText());
		clearSearchSpans(et_note.getText());
		MatchHighlighter highlighter = this.search_highlighter;
		if (highlighter != null) {
			highlighter.currentIndex = -1;
			highlighter.matches.clear();
		}
		String text = this.searchText;
		if (text == null) {
			return;
		}
		if (text.isEmpty()) {
			return;
		}
		// Lowercasing the query pairs with findMatches lowercasing the content under the same
		// condition, which makes the plain search case-insensitive.
		if (!App.searchCaseSensitive && !App.searchUseRegexp) {
			this.searchText = this.searchText.toLowerCase();
		}
		// When compileSearchPattern returns null, findMatches falls back to plain indexOf
		// matching. Title matches are collected before body matches, so the list runs title first.
		Pattern pattern = DialogUtils.compileSearchPattern(requireActivity(), this.searchText);
		findMatches(et_title, this.searchText, pattern);
		findMatches(et_note, this.searchText, pattern);
		// Posted to the current thread's queue, so NoteViewRunnable runs after this method and the
		// new highlight spans are in place.
		new Handler().post(new NoteViewRunnable(this, 0));
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		// A view-only note inflates no menu of its own. The label and bookmark lookups further
		// down then find nothing and skip their items.
		if (!IsOnlyView) {
			inflater.inflate(R.menu.fragment_note_menu, menu);
			MenuCompat.setGroupDividerEnabled(menu, true);
			show_toolbar = menu.findItem(R.id.action_show_toolbar);
			md_item = menu.findItem(R.id.action_markdown);
			save_item = menu.findItem(R.id.action_save);
			// With autoEdit there is no view mode to leave, so the save/edit toggle is hidden.
			if (autoEdit) {
				save_item.setVisible(false);
			}
			// Pinned shortcuts require API 26 (Android O), so the item is hidden below it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				menu.findItem(R.id.action_addShortcut).setVisible(false);
			}
			SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
			(searchView = (SearchView) (searchItem = menu.findItem(R.id.action_search)).getActionView())
					.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
			DialogUtils.updateSearchMenu(menu, !searchView.isIconified());
			searchPrevItem = menu.findItem(R.id.action_search_prev);
			searchPositionItem = menu.findItem(R.id.search_position);
			searchNextItem = menu.findItem(R.id.action_search_next);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public final boolean onQueryTextChange(String text) {
					// With search_immediate on, every change searches. Clearing the field searches
					// even when it is off, so old highlights disappear. lastSearchText keeps the
					// most recent non-empty query.
					if (NoteFragment.this.app.prefs.getBoolean("search_immediate", true) || text.isEmpty()) {
						NoteFragment fragment = NoteFragment.this;
						fragment.searchText = text;
						fragment.searchTextHighlight();
					}
					if (!NoteFragment.this.searchText.isEmpty()) {
						NoteFragment fragment = NoteFragment.this;
						fragment.lastSearchText = fragment.searchText;
					}
					return true;
				}

				@Override
				public final boolean onQueryTextSubmit(String text) {
					NoteFragment fragment = NoteFragment.this;
					fragment.searchText = text;
					fragment.searchTextHighlight();
					return true;
				}
			});
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public final boolean onMenuItemActionCollapse(MenuItem collapsedItem) {
					NoteFragment.this.searchNextItem.setVisible(false);
					NoteFragment.this.searchPrevItem.setVisible(false);
					NoteFragment.this.searchPositionItem.setVisible(false);
					DialogUtils.setActionIconsVisible(menu, true);
					DialogUtils.updateSearchMenu(menu, false);
					NoteFragment fragment = NoteFragment.this;
					fragment.search_highlighter = null;
					fragment.requireActivity().invalidateOptionsMenu();
					return true;
				}

				@Override
				public final boolean onMenuItemActionExpand(MenuItem expandedItem) {
					DialogUtils.setActionIconsVisible(menu, false);
					DialogUtils.updateSearchMenu(menu, true);
					NoteFragment.this.searchNextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					NoteFragment.this.searchPrevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// On a landscape screen narrower than 400 dp the position counter is shown
					// only if there is room. Elsewhere it always stays in the bar beside the
					// arrows.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getConfiguration().screenWidthDp < 400) {
						NoteFragment.this.searchPositionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					} else {
						NoteFragment.this.searchPositionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
					NoteFragment.this.searchNextItem.setVisible(true);
					NoteFragment.this.searchPrevItem.setVisible(true);
					NoteFragment.this.searchPositionItem.setVisible(true);
					NoteFragment fragment = NoteFragment.this;
					// The highlighter lives only while search is open. findMatches and the
					// next/prev items use this instance.
					fragment.search_highlighter = new MatchHighlighter(fragment.scrollView);
					return true;
				}
			});
			searchView.setOnSearchClickListener(new ActionClickListener(this, 2));
			// The SearchString extra from the launching intent is read once and then overwritten
			// with "", so a later menu rebuild on the same intent starts no new search.
			String searchString = requireActivity().getIntent().getStringExtra("SearchString");
			requireActivity().getIntent().putExtra("SearchString", "");
			// expandActionView runs the expand listener first, so the highlighter exists before
			// setQuery submits and searchTextHighlight fills it.
			if (searchString != null && !searchString.isEmpty() && searchItem.expandActionView()) {
				searchView.setQuery(searchString, true);
				requireActivity().findViewById(R.id.edTitle).requestFocus();
			}
		}
		// With a full menu and autoEdit off, updateUiForMode also sets the save/edit icon. In
		// every other case only the top panel is refreshed.
		if (!autoEdit && !IsOnlyView) {
			updateUiForMode();
		} else {
			updateTopPanelVisibility();
		}
		boolean showBookmarks = app.prefs.getBoolean("display_bookmarks", true);
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.addBookmark);
			if (item != null) {
				item.setVisible(showBookmarks);
			}
		}
		boolean showLabels = App.displayLabels;
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.addLabel);
			if (item != null) {
				item.setVisible(showLabels);
			}
		}
		updateEditToolbar();
		ThemeHelper.tintMenuIcons(requireActivity(), menu, null);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_note, container, false);
		setHasOptionsMenu(true);
		defaultTitle = getString(R.string.unnamed_note);
		// app is first assigned here. Everything below and every later method relies on it.
		autoEdit = (app = (App) requireActivity().getApplication()).prefs.getBoolean("autoEdit", false);
		dblClickEdit = app.prefs.getBoolean("dblClickEdit", true);
		FragmentActivity activity = requireActivity();
		et_title = rootView.findViewById(R.id.edTitle);
		et_note = rootView.findViewById(R.id.edNote);
		ChipGroup labelsGroup = rootView.findViewById(R.id.labels);
		tagsLayout = labelsGroup;
		// INVISIBLE, not GONE, so the chip row keeps its space when labels are turned off.
		if (!App.displayLabels) {
			labelsGroup.setVisibility(View.INVISIBLE);
		} else {
			labelsGroup.setOnClickListener(new NoteEditClickListener(this));
		}
		// Created before setFile or newFile below, which clear its history through
		// resetUndoBuffer.
		undoManager = new UndoHelper(et_note);
		scrollView = rootView.findViewById(R.id.scrollView);
		et_note.setOnFocusChangeListener(new FocusEditorListener(this));

		et_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.noteFontSize);
		et_note.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.noteFontSize);
		et_title.setTypeface(App.noteTypeface);
		et_note.setTypeface(App.noteTypeface);

		et_note.addTextChangedListener(new NoteTextWatcher(this));
		updateLinkMode();

		gestureDetector = new GestureDetector(activity, new GestureHandler());
		et_note.setOnClickListener(new SwitchClickListener(this, 2));
		et_note.setOnTouchListener(new NoteTouchListener(this));

		et_title.setOnFocusChangeListener(new NoteFocusListener(this));
		et_title.addTextChangedListener(new NoteSaveWatcher(this));

		Set<String> autourl;
		HashSet<String> def = new HashSet<String>();
		def.add("www");
		def.add("email");
		autourl = app.prefs.getStringSet("autoURLDetect", def);
		// Preference values map to flags. For example {www, phone} gives WEB_URLS | PHONE_NUMBERS,
		// and an empty set gives 0, so no links are added.
		linkify_mask = 0;
		if(autourl.contains("www")) linkify_mask |= Linkify.WEB_URLS;
		if(autourl.contains("email")) linkify_mask |= Linkify.EMAIL_ADDRESSES;
		if(autourl.contains("phone")) linkify_mask |= Linkify.PHONE_NUMBERS;

		FileEntry f = null;
		// Restoring after recreation. The folder is found by its path relative to dbRoot, then the
		// file by name. If the file is gone, a new empty note starts in that folder.
		if(savedInstanceState != null) {
			String name = savedInstanceState.getString("FileName");
			String parentDirName = savedInstanceState.getString("ParentDir");
			cursorPosition = savedInstanceState.getInt("iniLastCursorPosition");

			if(parentDirName != null) {
				FileEntry dir = FileUtils.findByPath(app.dbRoot, parentDirName);
				parentDir = dir;
				if (dir != null) {
					if(name != null) f = dir.findFile(name);

					// isEditMode must be set before setFile, because loadText uses it to choose
					// between rendered Markdown and raw text. The same saved value is written
					// again after setReadOnly.
					boolean editMode = isEditMode = savedInstanceState.getBoolean("EditMode");
					if(f != null) setFile(f);
					else newFile();

					setReadOnly(savedInstanceState.getBoolean("ReadOnly"));
					isEditMode = editMode;
					return rootView;
				}
			}
			// Reached when the saved folder path is missing or no longer resolves. The note
			// becomes view-only and a toast reports the failure.
			setReadOnly(true);
			DialogUtils.showToast(requireActivity(), "Error read from savedInstanceState", Toast.LENGTH_SHORT);
		}
		else {
			// Fresh start: edit mode follows the autoEdit preference.
			isEditMode = autoEdit;
		}
		return rootView;
	}

	/**
	 * The fill flag picks the dialog title and is handed to ColorSpanListener, which applies the
	 * chosen colour. The palette differs between night and day mode, and no colour starts
	 * selected.
	 */
	public final void showColorPickerDialog(boolean fill) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		dialog.title = getString(fill ? R.string.select_fill_color
				: R.string.select_text_color);
		dialog.setColors(ColorPalette.getColors(ThemeHelper.isNightModeActive(requireContext()) ? 9 : 5));
		dialog.selectedIndex = -1;
		dialog.listener = new ColorSpanListener(this, fill);
		dialog.showColorPicker(requireContext());
	}

	// Показать текст: как есть в режиме редактирования, иначе отрендерить Markdown
	public final void applyText() {
		if (isEditMode) {
			this.et_note.setText(initialText);
		} else {
			// A fresh renderer is built with the current linkify mask and parentDir, so images
			// resolve relative to this note's folder.
			Markwon renderer = buildMarkwon(requireActivity(), linkify_mask, parentDir);
			markdownRenderer = renderer;
			renderer.setMarkdown(this.et_note, initialText);
			// The hooks run again one second later on the laid-out text; see scheduleRender.
			scheduleRender();
		}
		// Showing the stored text is not an edit, so needSave is cleared.
		setNeedSave(false);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if(itemId == R.id.action_search_caseSensitive
				|| itemId == R.id.action_search_immediate
				|| itemId == R.id.action_search_useRegExp) { // item is one of "search" actions
			DialogUtils.onSearchOptionSelected(app, item, searchView);
			return true;
		}

		if(itemId == R.id.action_undo) {
			// canUndo gates the whole branch. With nothing to undo, only the toast below is shown.
			if (undoManager.canUndo()) {
				UndoHelper undo = undoManager;
				UndoHelper.EditHistory history = undo.history;
				UndoHelper.EditRecord edit = null;
				// history.index points at the next edit to redo. Undo steps it back, then puts
				// edit.oldText over the range edit.newText occupies. For example, start 5, before
				// "ab", after "xyz": 5..8 becomes "ab" and the caret goes to 7.
				if (history.index != 0) {
					history.index--;
					edit = history.records.get(history.index);
				}
				if (edit != null) {
					Editable editable = undo.textView.getEditableText();
					int start = edit.position;
					int end = (edit.newText != null ? edit.newText.length() : 0) + start;
					// isUndoing is true exactly while the replace runs and is cleared right after.
					// Underline spans across the whole text are then removed before the caret is
					// placed.
					undo.isUndoing = true;
					editable.replace(start, end, edit.oldText);
					undo.isUndoing = false;
					UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
					for (UnderlineSpan span : spans) {
						editable.removeSpan(span);
					}
					Selection.setSelection(editable, edit.oldText != null ? start + edit.oldText.length() : start);
				}
				updateMenuItemStates();
				return true;
			}
			DialogUtils.showToastRes(requireActivity(), R.string.nothing_to_undo);
			return true;
		}
		else
		if(itemId == R.id.action_redo) {
			UndoHelper.EditHistory history = undoManager.history;
			if (history.index < history.records.size()) {
				UndoHelper undo = undoManager;
				UndoHelper.EditHistory redoHistory = undo.history;
				UndoHelper.EditRecord edit = null;
				// Redo applies the edit at index, then advances. It puts edit.newText over the
				// range edit.oldText occupies, and the caret goes after the inserted text.
				if (redoHistory.index < redoHistory.records.size()) {
					edit = redoHistory.records.get(redoHistory.index);
					redoHistory.index++;
				}
				if (edit != null) {
					Editable editable = undo.textView.getEditableText();
					int start = edit.position;
					// Example: start 5, oldText "ab", newText "xyz". The range 5..7 becomes "xyz"
					// and the caret lands at 8.
					int end = (edit.oldText != null ? edit.oldText.length() : 0) + start;
					undo.isUndoing = true;
					editable.replace(start, end, edit.newText);
					undo.isUndoing = false;
					UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
					for (UnderlineSpan span : spans) {
						editable.removeSpan(span);
					}
					Selection.setSelection(editable, edit.newText != null ? start + edit.newText.length() : start);
				}
				updateMenuItemStates();
				return true;
			}
			DialogUtils.showToastRes(requireActivity(), R.string.nothing_to_redo);
			return true;
		}
		else
		if(itemId == R.id.action_undo_all) {
			// The whole undo history is discarded only after the user confirms in the yes/no
			// dialog.
			DialogUtils.showYesNoDialogRes(requireContext(),
					R.string.cancel_query_title, R.string.cancel_query_message,
					new ConfirmClickListener(this, 0));
			return true;
		}
		else
		if(itemId == R.id.action_paste) {
			// Определение текущего поля редактирования – заголовок (et_title) или текст (et_note)
			EditText currentEditText;
			if (et_title.isFocused()) {
				currentEditText = et_title;
			} else {
				currentEditText = et_note;
			}

			// Вставка первого непустого текста из буфера обмена в положение курсора
			Context context = requireActivity();
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.hasPrimaryClip()) {
				for (int n = 0; n < clipboard.getPrimaryClip().getItemCount(); n++) {
					ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(n);
					// Items without text are skipped. An empty string gets a second try through
					// coerceToText. Only the first usable item is inserted, at the selection
					// start, and any selected text stays in place.
					if (clipItem.getText() == null) continue;
					String pasted = clipItem.getText().toString();
					if (pasted.isEmpty()) pasted = clipItem.coerceToText(requireActivity()).toString();
					if (pasted.isEmpty()) continue;
					currentEditText.getText().insert(currentEditText.getSelectionStart(), pasted);
					return true;
				}
			}
			DialogUtils.showToast(context, context.getString(R.string.clipboard_text_empty), Toast.LENGTH_SHORT);
			return true;
		}
		else
		if (itemId == R.id.action_moveLineUp) {
			Editable text = et_note.getText();
			int start = et_note.getSelectionStart();
			int end = et_note.getSelectionEnd();

			// Find start and end of current lines
			int currentLineStart = lineStart(text, start);
			int currentLineEnd = lineEnd(text, end);
			if(currentLineStart == 0) return true; // First line already

			int prevLineEnd = currentLineStart - 1;
			int prevLineStart = lineStart(text, prevLineEnd);
			CharSequence currentLine = text.subSequence(currentLineStart, currentLineEnd);
			CharSequence prevLine = text.subSequence(prevLineStart, prevLineEnd);

			// Replace
			text.replace(prevLineStart, currentLineEnd, currentLine + "\n" + prevLine);
			// Restore selection
			int delta = currentLineStart - prevLineStart;
			et_note.setSelection(start - delta, end - delta);

			return true;
		} else
		if (itemId == R.id.action_moveLineDown) {
			Editable text = et_note.getText();
			int start = et_note.getSelectionStart();
			int end = et_note.getSelectionEnd();

			// Find start and end of current lines
			int currentLineStart = lineStart(text, start);
			int currentLineEnd = lineEnd(text, end);
			// A selection whose lines reach the end of the text has no line below, so nothing
			// moves.
			if(currentLineEnd >= text.length()) return true; // Last line already

			int nextLineStart = currentLineEnd + 1;
			int nextLineEnd = lineEnd(text, nextLineStart);
			CharSequence currentLine = text.subSequence(currentLineStart, currentLineEnd);

			// Replace
			text.replace(currentLineStart, nextLineEnd, text.subSequence(nextLineStart, nextLineEnd) + "\n" + currentLine);
			// Restore selection
			int delta = nextLineEnd - currentLineEnd;
			et_note.setSelection(start + delta, end + delta);

			return true;
		}
		else
		if(itemId == R.id.action_save) {
			// One item serves as Save in edit mode and Edit in view mode. Flipping isEditMode also
			// saves pending edits inside setRealEditMode.
			setRealEditMode(!isEditMode);  // toEdit (Save)
			return true;
		}
		else
		if(itemId == R.id.action_insertImage) {
			Context context = requireContext();
			FileEntry root = app.dbRoot;
			DialogUtils.showDirectoryPicker(context,
					R.string.action_insert_image, root, root, false,
					new ImageInsertListener(this));
			return true;
		}
		else
		if(itemId == R.id.action_insertSpecialChar) {
			EditText et;
			// Symbols, like dates below, go into whichever field has focus, falling back to the
			// body.
			if(et_title.isFocused()) et = et_title; else et = et_note;

			InsertSymbolDialog insertSymbolDialog = new InsertSymbolDialog();
			insertSymbolDialog.target = new Box(et);

			insertSymbolDialog.show(requireActivity().getSupportFragmentManager(), "");
			return true;
		}
		else
		if(itemId == R.id.action_insertDateTime) {
			String dateFormat = app.prefs.getString("dateFormat", "4");

			EditText et;
			if(et_title.isFocused()) et = et_title; else et = et_note;

			// "show_choice" opens the date dialog. Any other value is passed to formatDate and the
			// result goes in at the cursor.
			if(!dateFormat.equals("show_choice")) {
				et.getText().insert(et.getSelectionStart(),
						InsertDateDialogFragment.formatDate(dateFormat));
			}
			else {
				InsertDateDialogFragment d = new InsertDateDialogFragment();
				d.listener = new DialogClickListener(et, d, 1);
				d.show(getParentFragmentManager(), "");
			}
			return true;
		}
		else
		if(itemId == R.id.action_share) {
			// Pending edits are saved first. The subject is the title and the body text is sent as
			// it is.
			saveIfModified();
			// Share note
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			String tBody = et_note.getText().toString();

			// Add the subject
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, et_title.getText().toString());
			// Add the text
			sendIntent.putExtra(Intent.EXTRA_TEXT, tBody);

			startActivity(Intent.createChooser(sendIntent, requireActivity().getString(R.string.share_via)));
			return true;
		}
		else
		if(itemId == R.id.action_print) {
			String subject = "";
			// An automatic title repeats the first line, so it is printed only when the user set
			// it.
			if(!autoTitle) {
				subject = et_title.getText().toString() + "\n\n";
			}
			String tBody = et_note.getText().toString();

			WebView wv_print = new WebView(requireActivity());
			// The WebView is never added to a layout. It loads the text as plain UTF-8, and the
			// client built with this fragment receives its load events.
			wv_print.setWebViewClient(new PrintWebViewClient(this));
			wv_print.loadDataWithBaseURL(null, subject + tBody,
					"text/plain", "UTF-8", null);

			return true;
		}
		else
		if(itemId == R.id.action_copy_to_clipboard) {
			// Copy to clipboard
			App.copyToClipboard(requireActivity(), et_note.getText().toString());
			return true;
		}
		else
		if(itemId == R.id.action_change_charset) {
			// A charset can only be chosen for a note that already exists as a file.
			if(file == null) {
				DialogUtils.showToastRes(requireActivity(), R.string.file_is_not_created);
				return true;
			}
			CharsetDialogFragment d = new CharsetDialogFragment();
			d.clickListener = new CharsetChoiceListener(this, d);
			d.show(getParentFragmentManager(), "");
			return true;
		}
		else
		if(itemId == R.id.action_notify) {
			String subject = et_title.getText().toString();

			if(subject.isEmpty()) subject = requireActivity().getString(R.string.app_name);

			// Saved before notifying so a new note gets a file, whose content URI the notification
			// carries.
			saveIfModified();

			if(file != null) {
				App.showNoteNotification(app, subject, et_note.getText().toString(),
						NotepadContentProvider.buildUri(requireContext(), file));
			}
			else {
				DialogUtils.showToastRes(requireActivity(), R.string.file_is_not_created);
			}
			return true;
		}
		else
		if(itemId == R.id.addBookmark) {
			if (file != null)
				BookmarksFragment.addBookmark(requireActivity(), app, file);
			else
				DialogUtils.showToastRes(requireActivity(), R.string.file_is_not_created);
			return true;
		}
		else
		if(itemId == R.id.action_check) {
			// Checkbox toggle: if the first selected line starts with "☐ ", every line gets "☑ ",
			// and otherwise every line gets "☐ ", each losing whichever box it had.
			appendStringBeforeSelection("☐ ", "☑ ");
			return true;
		}
		else
		if(itemId == R.id.action_bullet) {
			// Bullets and numbers have an empty alternative, so applying them again removes the
			// prefix from the lines.
			appendStringBeforeSelection("- ", "");
			return true;
		}
		else
		if(itemId == R.id.action_numbers) {
			appendStringBeforeSelection("1. ", "");
			return true;
		}
		else
		if(itemId == R.id.action_bold) {
			// Each formatting action first switches the note to Markdown, which sets the extension
			// to .md and marks it for saving, and then inserts the markup.
			toggleMarkdown(true);
			wrapSelection("**", "**");
			return true;
		}
		else
		if(itemId == R.id.action_italic) {
			toggleMarkdown(true);
			wrapSelection("*", "*");
			return true;
		}
		else
		if(itemId == R.id.action_strikethrough) {
			toggleMarkdown(true);
			wrapSelection("~~", "~~");
			return true;
		}
		else
		if(itemId == R.id.action_subscript) {
			toggleMarkdown(true);
			wrapSelection("<sub>", "</sub>");
			return true;
		}
		else
		if(itemId == R.id.action_superscript) {
			toggleMarkdown(true);
			wrapSelection("<sup>", "</sup>");
			return true;
		}
		else
		if(itemId == R.id.action_underline) {
			toggleMarkdown(true);
			wrapSelection("<u>", "</u>");
			return true;
		}
		else
		if(itemId == R.id.action_h1) {
			toggleMarkdown(true);
			appendStringBeforeSelection("# ", "");
			return true;
		}
		else
		if(itemId == R.id.action_h2) {
			toggleMarkdown(true);
			appendStringBeforeSelection("## ", "");
			return true;
		}
		else
		if(itemId == R.id.action_h3) {
			toggleMarkdown(true);
			appendStringBeforeSelection("### ", "");
			return true;
		}
		else
		if(itemId == R.id.action_h4) {
			toggleMarkdown(true);
			appendStringBeforeSelection("#### ", "");
			return true;
		}
		else
		if(itemId == R.id.action_h5) {
			toggleMarkdown(true);
			appendStringBeforeSelection("##### ", "");
			return true;
		}
		else
		if(itemId == R.id.action_quote) {
			toggleMarkdown(true);
			appendStringBeforeSelection(">", "");
			return true;
		}
		else
		if(itemId == R.id.action_code) {
			toggleMarkdown(true);
			appendStringBeforeSelection("    ", "");
			return true;
		}
		else if(itemId == R.id.action_insert_link) {
			toggleMarkdown(true);

			// Выделить ссылку [label](url), внутри которой стоит курсор
			Editable editable = et_note.getText();
			// When the caret sits inside [label](url), the whole link is selected so the dialog
			// edits it. The scan goes back to the nearest '[' and forward to the first ')' after
			// it, whose end must not be before the caret. Example: "see [x](y) now" with the caret
			// at 6 finds '[' at 4 and ')' at 9, selecting 4..10.
			if(editable.length() != 0) {
				int startSelection;
				if(et_note.getSelectionStart() < et_note.getSelectionEnd()) {
					startSelection = et_note.getSelectionStart();
				}
				else {
					startSelection = et_note.getSelectionEnd();
				}
				// A caret at the last character or beyond moves back one, so the charAt scan
				// starts inside the text.
				if(startSelection >= editable.length()-1 && startSelection > 0) startSelection -= 1;
				int firstBracketPosition = -1;
				int secondBraketPosition = -1;
				for(int n = startSelection; n >= 0; --n) {
					if(editable.charAt(n) == '[') {
						firstBracketPosition = n;
						break;
					}
				}
				if(firstBracketPosition >= 0) {
					for(int n = firstBracketPosition; n < editable.length(); ++n) {
						if(editable.charAt(n) == ')') {
							secondBraketPosition = n + 1;
							if(secondBraketPosition < startSelection) secondBraketPosition = -1;
							break;
						}
					}
				}
				if(firstBracketPosition != -1 && secondBraketPosition != -1) {
					startSelection = firstBracketPosition;
				}
				// Without an enclosing link the selection collapses to a caret at startSelection.
				et_note.setSelection(startSelection, secondBraketPosition != -1 ? secondBraketPosition : startSelection);
			}

			// Получаем текущее выделение
			int selStart = et_note.getSelectionStart();
			int selEnd = et_note.getSelectionEnd();
			final String selectedText = et_note.getText().subSequence(selStart, selEnd).toString();
			String nameText = "";
			String hrefText = "";

			Context context;
			context = requireContext();
			final NoteTextReplacer callback;
			callback = new NoteTextReplacer(this, selectedText, selStart, selEnd);

			// Обработка выделения на основе формата [label](url)
			if (!selectedText.isEmpty()) {
				java.util.regex.Pattern pattern;
				pattern = java.util.regex.Pattern.compile("\\[(.*?)\\]\\((.*?)\\)");
				java.util.regex.Matcher matcher = pattern.matcher(selectedText);
				if (matcher.find()) {
					nameText = matcher.group(1);
					hrefText = matcher.group(2);
				}
			}

			final int PAD = DialogUtils.dpToPx(context, 16);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(PAD, PAD, PAD, PAD);

			// Zero-width views PAD high act as vertical spacers between the labelled fields.
			layout.addView(new View(context), 0, PAD);

			TextView textView1 = new TextView(context);
			textView1.setText(R.string.labelURLText);
			layout.addView(textView1);

			final EditText editName = new EditText(context);
			editName.setSingleLine();
			editName.setText(nameText); // Значение из выделения
			layout.addView(editName);

			layout.addView(new View(context), 0, PAD);

			TextView textView2 = new TextView(context);
			textView2.setText(R.string.labelURL);
			layout.addView(textView2);

			final EditText editHref = new EditText(context);
			editHref.setSingleLine();
			editHref.setText(hrefText); // Значение из выделения
			layout.addView(editHref);

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context);
			builder.setTitle(selectedText.isEmpty() ? R.string.link_insert : R.string.link_properties);
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok,
					new ActionDialogClickListener(callback, editName, editHref, 2));
			builder.setNegativeButton(android.R.string.cancel, null);
			final Dialog d;
			d = builder.create();

			editName.requestFocus();
			d.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			d.show();

			return true;
		}
		else if(itemId == R.id.action_insert_link_to_file) {
			toggleMarkdown(true);
			// File link
			final App application = (App) requireActivity().getApplicationContext();
			Context context = requireContext();
			FileEntry root = application.dbRoot;
			DialogUtils.showDirectoryPicker(
					context, R.string.select_file,
					root, root, false,
					new InsertLinkCallback(this, application));

			return true;
		}
		else if(itemId == R.id.action_insert_line_break) {
			toggleMarkdown(true);
			// Insert line break
			String lb = "<br/>\n";
			et_note.getText().insert(et_note.getSelectionStart(), lb);
			return true;
		}
		else if(itemId == R.id.action_color_text) {
			toggleMarkdown(true);
			showColorPickerDialog(false);
			return true;
		}
		else if(itemId == R.id.action_color_fill) {
			toggleMarkdown(true);
			showColorPickerDialog(true);
			return true;
		}
		else if(itemId == R.id.action_markdown) {
			// A .md note returns to its on-disk extension, or .txt if that is .md too. Any other
			// note becomes .md.
			toggleMarkdown(!fileExtension.equalsIgnoreCase(".md"));
			return true;
		}
		else if (itemId == R.id.action_show_toolbar) {
			// The preference is flipped and stored, so the choice holds for later notes too.
			boolean showToolbar = app.prefs.getBoolean("show_edit_toolbar", true);
			app.prefs.edit().putBoolean("show_edit_toolbar", !showToolbar).apply();
			updateTopPanelVisibility();
			return true;
		}
		else if(itemId == R.id.action_addShortcut) {
			saveIfModified();
			ShortcutHelper.addPinnedShortcut(requireActivity(), file);
			return true;
		}
		else
		if(itemId == R.id.addLabel) {
			editLabels();
			return true;
		}
		else
		if(itemId == R.id.action_search_next) {
			MatchHighlighter highlighter = this.search_highlighter;
			// currentIndex stays within 0..size-1. The initial -1 means no match is active yet.
			if(highlighter.currentIndex < highlighter.matches.size()-1) {
				highlighter.resetCurrentHighlight();
				highlighter.currentIndex++;
				highlighter.scrollToCurrent();
			}
			updateSearchNavigationButtons();
			return true;
		}
		else
		if(itemId == R.id.action_search_prev) {
			MatchHighlighter highlighter = this.search_highlighter;
			if(highlighter.currentIndex > 0) {
				highlighter.resetCurrentHighlight();
				highlighter.currentIndex--;
				highlighter.scrollToCurrent();
			}
			updateSearchNavigationButtons();
			return true;
		}
		else if(itemId == R.id.action_insert_table) {
			toggleMarkdown(true);
			DialogUtils.showInsertTableDialog(requireActivity(), new NoteFragmentCallback(this));
			return true;
		}
		else
			return false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Save first, then record the timestamp, so the app's own write is not taken as an outside
		// change in onResume.
		saveIfModified();
		FileEntry f = file;
		if (f != null) {
			lastModified = f.lastModified();
		}
	}

	/**
	 * Makes f the current note and loads it in charset. A file with no parent (opened by URI) gets
	 * its folder by cutting the last path segment off the decoded URI text. Example:
	 * ".../notes/a.txt" gives ".../notes/". If that resolves to a folder, f is replaced by the
	 * child of that folder with the same name.
	 */
	public final void setFileWithCharset(FileEntry f, String charset) {
		loadingDepth++;
		// The previous note's pending edits are written before any field is overwritten.
		saveIfModified();
		if ((parentDir = f.parent) == null) {
			String lastSegment = f.getUri().getLastPathSegment();
			String decodedPath = Uri.decode(f.getUri().toString());
			String parentStringPath = decodedPath.substring(0, decodedPath.length() - lastSegment.length());
			FileEntry parentFile = FileUtils.fromPath(requireActivity(), parentStringPath);
			if (parentFile.isDirectory()) {
				parentDir = parentFile;
				f = parentFile.findFile(lastSegment);
			}
		}
		file = f;
		updateFileExtFromFile(f.getName());
		// titleBK records the title as loaded, which updateMenuItemStates later compares with the
		// title field.
		String name = titleBK = fileBaseName;
		et_title.setText(name);
		loadText(charset);
		if (App.displayLabels) {
			LabelsFragment.loadLabelsFor(requireContext(), file, labels);
			labelsChanged = false;
		}
		updateLabelChips();
		// Runs after loadText, because it compares the title with the first line of the loaded
		// body.
		checkAutoTitle();
		updateTitleVisibility();
		// History is cleared after the text is set, so the load itself cannot be undone.
		resetUndoBuffer();
		setNeedSave(false);
		updateTilelabel();
		if (--loadingDepth == 0) {
			linkify(et_note.getText());
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// A .locked note while FileCrypto is locked, or a file deleted elsewhere, closes the
		// activity instead of resuming.
		if (!fileExtension.equalsIgnoreCase(".locked") || !FileCrypto.isLocked()) {
			FileEntry f = file;
			if (f != null) {
				if (!f.exists()) {
					requireActivity().finish();
					return;
				}
				long modified = file.lastModified();
				Long previous = lastModified;
				// lastModified is recorded in onPause() after saving. When it differs from the file, the
				// text is reloaded as UTF-8, whatever charset was chosen before.
				if (previous != null && modified != previous.longValue()) {
					loadText("UTF-8");
				}
			}
			setNeedSave(false);
			SearchView view = searchView;
			if (view != null && !view.isIconified()) {
				DialogUtils.updateSearchMenu(menu, true);
			}
			return;
		}
		requireActivity().finish();
	}

	/**
	 * Labels go into the note's properties file, starting from empty properties if none load. The
	 * write happens only after a change and only for an existing file. Past the display check,
	 * labelsChanged is cleared in every case.
	 */
	public final void saveLabels() {
		if (!App.displayLabels) {
			return;
		}
		if (labelsChanged && file != null) {
			Context context = requireContext();
			FileEntry f = file;
			Properties properties = FileUtils.loadProperties(context, f);
			if (properties == null) {
				properties = new Properties();
			}
			LabelsFragment.saveLabels(properties, this.labels);
			FileUtils.saveProperties(context, f, properties);
		}
		labelsChanged = false;
	}

	/**
	 * A non-empty name is decoded with FileCrypto.decodeName, split into base and extension, and
	 * the base has its trash mark stripped. An empty name keeps the current extension, or .txt
	 * when there is none, and sets the base to "".
	 */
	void updateFileExtFromFile(String file_name) {
		if (file_name.isEmpty()) {
			if (fileExtension.isEmpty()) {
				fileExtension = ".txt";
			}
		} else {
			String[] parts = FileUtils.splitName(FileCrypto.decodeName(file_name, false), false);
			String baseName = fileBaseName = parts[0];
			fileExtension = parts[1];
			file_name = TrashFragment.stripDeleteMark(baseName);
		}
		fileBaseName = file_name;
	}

	// Переключение режима редактирования
	public final void setRealEditMode(boolean toEdit) {
		// Pending edits are written before the mode changes, so leaving edit mode saves the note.
		if (!IsOnlyView && isEditMode != toEdit) {
			if (needSave) {
				saveFile();
			}
			// With autoEdit the mode stays as it is, and only the hint and search refresh below
			// can run.
			if (!autoEdit) {
				isEditMode = toEdit;
				updateUiForMode();
				makeReadOnly(et_note, !isEditMode);
				makeReadOnly(et_title, !isEditMode);
				showKeyboard(isEditMode);
				// Only .md notes are re-shown here: as raw text when entering edit mode, rendered
				// when leaving it.
				if (fileExtension.equalsIgnoreCase(".md") && !autoEdit) {
					applyText();
				}
			}
			if (isEditMode) {
				if (fileExtension.equalsIgnoreCase(".md")) {
					// Each hint is offered at most once per fragment, tracked by showMdHint and
					// showTxtHint.
					if (showMdHint) {
						DialogUtils.showHintOnce(requireContext(), R.string.markdown_edit_hint);
						showMdHint = false;
					}
				} else if (showTxtHint && !markdownEnabled) {
					DialogUtils.showHintOnce(requireContext(), R.string.markdown_edit_hint2);
					showTxtHint = false;
				}
			}
		}
		// Highlights are applied again because applyText may have replaced the body text and its
		// spans.
		searchTextHighlight();
	}

	// Заполнить панель редактирования меню для .txt или .md
	public final void updateEditToolbar() {
		if (IsOnlyView) {
			return;
		}
		// The edit toolbar is rebuilt on each call: cleared, inflated from the plain-text or
		// Markdown menu, then tinted. The Markdown menu is used for .md notes or when
		// markdownEnabled is set.
		boolean isMarkdown = fileExtension.equalsIgnoreCase(".md");
		md_item.setChecked(isMarkdown);
		int menuRes = !isMarkdown && !markdownEnabled ? R.menu.fragment_note_menu_edit_txt
				: R.menu.fragment_note_menu_edit_md;
		ActionMenuView view = requireActivity().findViewById(R.id.toolbarEdit2);
		int iconColor = ThemeHelper.resolveThemeColor(requireContext(), R.attr.colorOnSurface);
		// Submenu icons are tinted with colorOnSurface only when it differs from colorOnPrimary.
		// In that case the toolbar also takes the main toolbar's popup theme.
		boolean tintIcons = ThemeHelper.resolveThemeColor(requireContext(), R.attr.colorOnPrimary) != iconColor;
		if (tintIcons) {
			view.setPopupTheme(((Toolbar) requireActivity().findViewById(R.id.toolbar)).getPopupTheme());
		}
		Menu editMenu = view.getMenu();
		if (editMenu.size() > 0) {
			editMenu.clear();
		}
		requireActivity().getMenuInflater().inflate(menuRes, editMenu);
		if (tintIcons) {
			for (int i = 0; i < editMenu.size(); i++) {
				MenuItem menuItem = editMenu.getItem(i);
				if (menuItem.hasSubMenu()) {
					Menu subMenu = menuItem.getSubMenu();
					for (int j = 0; j < subMenu.size(); j++) {
						Drawable icon = subMenu.getItem(j).getIcon();
						if (icon != null) {
							icon.setTint(iconColor);
						}
					}
				}
			}
		}
		// Clearing the menu dropped the old items, so undo and redo are looked up again before
		// their states are refreshed.
		undoItem = editMenu.findItem(R.id.action_undo);
		redoItem = editMenu.findItem(R.id.action_redo);
		updateMenuItemStates();
		undoAllItem = editMenu.findItem(R.id.action_undo_all);
		view.setOnMenuItemClickListener(new ImageInsertListener(this));
		ThemeHelper.tintMenuIcons(requireContext(), editMenu, view.getOverflowIcon());
	}

	public final void updateLabelChips() {
		// Chips are rebuilt from scratch on each call, one per label that app.labels still
		// contains.
		tagsLayout.removeAllViews();
		boolean enabled = App.displayLabels;
		int visibility = View.INVISIBLE;
		if (enabled) {
			if (!labels.isEmpty()) {
				TreeSet<String> knownLabels = app.labels;
				for (String label : labels) {
					// Only labels still present in app.labels get a chip. With no chips the
					// group is INVISIBLE, which keeps its space.
					if (knownLabels.contains(label)) {
						Chip chip = new Chip(requireActivity(), null);
						chip.setText(label);
						chip.setClickable(false);
						tagsLayout.addView(chip);
					}
				}
			}
			if (tagsLayout.getChildCount() != 0) {
				visibility = View.VISIBLE;
			}
		}
		tagsLayout.setVisibility(visibility);
	}

	// Ссылки кликабельны только вне режима редактирования
	public final void updateLinkMode() {
		boolean clickable;
		// Links are clickable except in explicit edit mode (autoEdit off), where arrow-key
		// movement gives normal caret handling. LinkMovementHandler is created on first use and
		// shared through its static instance.
		if (!autoEdit && isEditMode) {
			clickable = false;
		} else {
			clickable = true;
		}
		et_note.setLinksClickable(clickable);
		MovementMethod movementMethod;
		if (clickable) {
			if (LinkMovementHandler.instance == null) {
				LinkMovementHandler.instance = new LinkMovementHandler();
			}
			movementMethod = LinkMovementHandler.instance;
		} else {
			movementMethod = ArrowKeyMovementMethod.getInstance();
		}
		et_note.setMovementMethod(movementMethod);
	}

	// Обновить титул заметки
	public void updateTilelabel() {
		FileEntry dir = parentDir;
		App application = app;
		String title;
		// Title order: the app title at dbRoot, the trash name inside the trash folder, the backup
		// name under files/tmp_backup, otherwise the path label of the file, or of the folder for
		// a new note.
		if (dir == application.dbRoot) {
			title = getString(R.string.app_title);
		} else if (FileUtils.isInside(dir, application.trashFolder)) {
			title = getString(R.string.trash);
		} else if (!parentDir.getUri().getPath().startsWith(app.getFilesDir().getPath() + "/tmp_backup")) {
			FileEntry root;
			FileEntry target;
			if (file == null) {
				root = app.dbRoot;
				target = parentDir;
			} else {
				root = app.dbRoot;
				target = file;
			}
			title = FileCrypto.getPathLabel(root, target, true);
		} else {
			title = getString(R.string.backup_and_restore);
		}
		// A static field, so it holds the folder of whichever note updated its title last.
		LinkMovementHandler.root = parentDir;
		requireActivity().setTitle(title);
	}

	public void updateMenuItemStates() {
		MenuItem undo = undoItem;
		// Does nothing until updateEditToolbar has found both items.
		if (undo != null && this.redoItem != null) {
			DialogUtils.setMenuItemEnabled(undo, undoManager.canUndo());
			UndoHelper.EditHistory history = undoManager.history;
			DialogUtils.setMenuItemEnabled(this.redoItem, history.index < history.records.size());
			// Все правки отменены - сохранять нечего
			if (needSave && !undoManager.canUndo() && fileExtension.equalsIgnoreCase(originalExtension())
					&& titleBK.equals(et_title.getText().toString())) {
				// Counted as reverted only when the extension matches the stored name and the
				// title matches titleBK, because renames and Markdown toggles are not in the
				// body's undo history.
				needSave = false;
			}
		}
	}

	public void resetUndoBuffer() {
		UndoHelper undo = undoManager;
		// Both the index and the records are reset, so undo and redo turn disabled together.
		if (undo != null) {
			UndoHelper.EditHistory history = undo.history;
			history.index = 0;
			history.records.clear();
			updateMenuItemStates();
		}
	}

	// Найти файл по ссылке "file://..." относительно каталога заметки
	public static FileEntry resolveFileLink(Context context, FileEntry dir, String link) {
		String path = link.substring(7).replaceAll("%20", " ");
		if (path.startsWith("/")) {
			App application = (App) context.getApplicationContext();
			if (FileUtils.isInside(dir, application.dbRoot)) {
				dir = application.dbRoot;
			} else {
				FileEntry backupDir = RestoreFragment.getTempBackupFile(application, false);
				if (FileUtils.isInside(dir, backupDir)) {
					dir = backupDir;
				}
			}
		}
		return FileUtils.findByPath(dir, path);
	}

	static public String readFileUtf8(Context context, FileEntry f) { return readFileWithCharset(context, f, "UTF-8"); }

	static public String readFileWithCharset(Context context, FileEntry f, String enc) {
		// Lines are joined with "\n", so "\r\n" endings become "\n" and a final line break is
		// dropped. Example: "a\r\nb\n" reads as "a\nb". On IOException the text read so far is
		// returned, and an empty string when no stream opens.
		FileUtils.checkFile(f);
		StringBuilder sb = new StringBuilder();
		try {
			InputStream fis = FileCrypto.openDecryptingInput(context, f);

			if (fis != null) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis, enc));
					String line = null;
					if ((line = reader.readLine()) != null) sb.append(line);
					while ((line = reader.readLine()) != null) sb.append('\n').append(line);
					reader.close();
				} finally {
					fis.close();
				}
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		return sb.toString();
	}

	// Заголовок из первой строки текста: не длиннее 44 символов, без недопустимых в имени файла символов
	public static String makeTitle(String text) {
		// Only the first line is kept. A text starting with a line break is not cut, and that
		// break later becomes '_'.
		int lineEnd = text.indexOf('\n');
		if (lineEnd > 0) {
			text = text.substring(0, lineEnd);
		}
		// While longer than 44 chars, the text is cut at its last '.', or its last space if it has
		// no dot, and checked again. With neither it is cut hard at 44. Example: a 50-char line
		// with its last dot at 13 is cut to its first 13 chars.
		int cutAt;
		// Обрезать по последней точке или пробелу
		for (; text.length() > 44; text = text.substring(0, cutAt)) {
			cutAt = text.lastIndexOf('.');
			if (cutAt < 0) {
				cutAt = text.lastIndexOf(' ');
			}
			if (cutAt < 0) {
				break;
			}
		}
		// Next, a leading heading marker of one to five '#' and a space is removed. Quotes, *, /,
		// :, <, >, |, +, ; and control characters become '_'. Example: "# Plan: A/B" gives "Plan_
		// A_B".
		return (text.length() > 44 ? text.substring(0, 44) : text).replaceFirst("^#{1,5} ", "")
				.replaceAll("\"|\\*|/|:|<|>|\\||\\+|;|[|]|[\\x00-\\x1F]", "_");
	}

	// Расширение файла на диске
	public final String originalExtension() {
		// Taken from the stored name rather than fileExtension. A note with no file reports
		// ".txt".
		FileEntry f = file;
		return f != null ? FileCrypto.splitName(f.getName(), false)[1] : ".txt";
	}

	/**
	 * Index of the first '\n' at or after position, or the text length when there is none.
	 */
	public final int lineEnd(Editable editable, int position) {
		for (; position < editable.length() && editable.charAt(position) != '\n'; position++) {}
		return position;
	}

	/**
	 * Index just after the nearest '\n' before position, or 0 on the first line.
	 */
	public final int lineStart(Editable editable, int position) {
		for (; position > 0 && editable.charAt(position - 1) != '\n'; position--) {}
		return position;
	}

	// Поиск всех вхождений текста в поле редактирования
	public final void findMatches(EditText text, String query, Pattern pattern) {
		String content = text.getText().toString();
		// Regex path: each find starts at position. A zero-length match moves on by one character,
		// so patterns that match empty text still end. A real match resumes at its end, so matches
		// do not overlap.
		if (pattern != null) {
			int position = 0;
			Matcher matcher = pattern.matcher(content);
			while (position < content.length() && matcher.find(position)) {
				if (matcher.start() != matcher.end()) {
					MatchHighlighter.Match match = new MatchHighlighter.Match(matcher.start(), matcher.end(), text);
					this.search_highlighter.matches.add(match);
					MatchHighlighter highlighter = this.search_highlighter;
					highlighter.highlight(match, highlighter.matchColor);
					position = matcher.end();
					continue;
				}
				position++;
			}
		} else {
			// Plain path: the content is lowercased to match the query lowercased in
			// searchTextHighlight. Each search resumes at the previous match end, so "aa" in
			// "aaaa" gives 0..2 and 2..4.
			if (!App.searchCaseSensitive && !App.searchUseRegexp) {
				content = content.toLowerCase();
			}
			MatchHighlighter.Match match;
			for (int index = content.indexOf(query); index >= 0; index = content.indexOf(query, match.end)) {
				match = new MatchHighlighter.Match(index, query.length() + index, text);
				this.search_highlighter.matches.add(match);
				MatchHighlighter highlighter = this.search_highlighter;
				highlighter.highlight(match, highlighter.matchColor);
			}
		}
	}

	/**
	 * Skipped while loadingDepth is non-zero. Raw text gets Linkify spans, while a rendered .md
	 * note in view mode is left to the renderer's LinkifyPlugin.
	 */
	public final void linkify(Editable editable) {
		if (loadingDepth != 0) {
			return;
		}
		if (!fileExtension.equalsIgnoreCase(".md") || isEditMode || autoEdit) {
			Linkify.addLinks(editable, linkify_mask);
		}
	}

	/**
	 * Starts an empty unsaved note in parentDir. file stays null until saveFile creates it. The
	 * previous extension is kept, or ".txt" when there is none.
	 */
	public void newFile() {
		file = null;
		initialText = "";
		titleBK = "";
		updateFileExtFromFile("");
		et_note.setText("");
		et_title.setText("");
		autoTitle = true;
		setNeedSave(false);
		resetUndoBuffer();
		updateTitleVisibility();
	}

	public final void wrapSelection(String before, String after) {
		// after goes in first so selectionStart stays valid, and the new selection covers the
		// markers too. Example: "hi" selected at 0..2 with "**" becomes "**hi**" with 0..6
		// selected.
		int selectionStart = this.et_note.getSelectionStart();
		int selectionEnd = this.et_note.getSelectionEnd();
		Editable text = this.et_note.getText();
		text.insert(selectionEnd, after);
		text.insert(selectionStart, before);
		int end = before.length() + selectionEnd;
		this.et_note.setSelection(selectionStart, after.length() + end);
	}

	public final void saveFile() {
		// Cleared at once. The IOException handler sets it again, but the early returns below
		// leave it cleared.
		setNeedSave(false);
		FileEntry current = file;
		// A file deleted elsewhere is not recreated.
		if (current != null && !current.exists()) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		try {
			String title = et_title.getText().toString();
			String text = et_note.getText().toString();
			// A new note with neither title nor text gets no file.
			if (title.isEmpty() && text.isEmpty() && file == null) {
				return;
			}
			// An empty title falls back to makeTitle of the body, or to the default name when the
			// body is empty too.
			if (title.isEmpty()) {
				if (text.isEmpty()) {
					title = defaultTitle;
				} else {
					title = makeTitle(text);
				}
			}
			// New files get a unique name in parentDir. In a locked folder, while FileCrypto is
			// unlocked, uniqueLockedName supplies it.
			if (file == null) {
				String name = App.isLocked(parentDir) && !FileCrypto.isLocked()
						? FileCrypto.uniqueLockedName(parentDir, title + fileExtension, false)
						: FileUtils.uniqueFileName(parentDir, title, fileExtension, false);
				FileEntry created = file = parentDir.createFile("*/*", name);
				MainActivity.addToRecent(app, created);
			} else {
				String name = title + fileExtension;
				// Names are compared in stored form: a locked file's name is encryptString of the
				// plain name plus ".locked". The rename below runs when this differs from the
				// current name.
				String storedName = App.isLocked(file) ? FileCrypto.encryptString(name) + ".locked" : name;
				if (!file.getName().equals(storedName)) {
					String oldPath = FileUtils.getRelativePath(file, app.dbRoot);
					String newName;
					if (App.isLocked(file)) {
						// A locked file is not renamed while FileCrypto is locked, and then
						// nothing is written either.
						if (FileCrypto.isLocked()) {
							return;
						}
						newName = FileCrypto.uniqueLockedName(parentDir, title + fileExtension, false);
					} else {
						newName = FileUtils.uniqueFileName(parentDir, title, fileExtension, false);
					}
					// After a successful rename the file is looked up again, and references to its
					// old path relative to dbRoot are updated.
					if (FileUtils.rename(requireActivity(), file, newName)) {
						file = parentDir.findFile(newName);
						app.updateReferences(requireActivity(), file, oldPath);
						MainActivity.addToRecent(app, file);
					}
				}
			}
			FileEntry saved = file;
			if (saved == null || !saved.exists()) {
				DialogUtils.showToastRes(requireActivity(), R.string.unable_to_create_file);
				return;
			}
			try (OutputStream stream = FileCrypto.openEncryptingOutput(requireActivity(), file)) {
				// getBytes() uses the platform default charset, which is UTF-8 on Android,
				// whatever charset was used to load.
				stream.write(text.getBytes());
			}
			saveLabels();
			DialogUtils.showToastResDuration(requireActivity(), R.string.save_success, Toast.LENGTH_SHORT);
			WidgetUtils.updateAllWidgets(requireActivity());
			// The saved text and title become the new baseline, and the undo history is cleared.
			initialText = text;
			updateFileExtFromFile(file.getName());
			titleBK = fileBaseName;
			resetUndoBuffer();
		} catch (IOException e) {
			e.printStackTrace();
			// The edits are still unsaved
			setNeedSave(true);
			DialogUtils.showToastRes(requireActivity(), R.string.operation_failed);
		}
	}

	public final void loadText(String charset) {
		// A new note has nothing to read, and the fields are left as they are.
		if (file == null) {
			return;
		}
		initialText = readFileWithCharset(requireActivity(), file, charset);
		// A .md note in view mode is rendered. Every other case shows the raw text, which the text
		// watcher also sees.
		if (fileExtension.equalsIgnoreCase(".md") && !isEditMode && !autoEdit) {
			applyText();
		} else {
			et_note.setText(initialText);
		}
	}

	public final void setFile(FileEntry f) { setFileWithCharset(f, "UTF-8"); }

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreateView reads back. The folder is stored
		// relative to dbRoot and the file by name only.
		saveIfModified();
		outState.putBoolean("ReadOnly", IsOnlyView);
		outState.putString("ParentDir", FileUtils.getRelativePath(parentDir, app.dbRoot));
		FileEntry f = file;
		if (f != null) outState.putString("FileName", f.getName());
		outState.putBoolean("EditMode", isEditMode);
		outState.putInt("iniLastCursorPosition", cursorPosition);
	}

	public final void saveIfModified() {
		// Labels can change without any text edit, so they are saved even when needSave is false.
		// saveFile saves them too.
		if (!needSave) {
			saveLabels();
			return;
		}
		saveFile();
	}

	public final void setNeedSave(boolean value) {
		needSave = value;
		updateMenuItemStates();
	}

	// Запрет или разрешение ввода в поле; KeyListener хранится в теге поля
	public final void makeReadOnly(EditText text, boolean readOnly) {
		if (readOnly) {
			// The KeyListener is kept in the view's tag for restoring later. A second read-only
			// call finds no listener and keeps the stored one.
			KeyListener keyListener = text.getKeyListener();
			if (keyListener != null) {
				text.setTag(keyListener);
				// Making the body read-only with no saved caret clears the undo history.
				if (text == et_note && cursorPosition < 0) {
					resetUndoBuffer();
				}
			}
			text.setKeyListener(null);
			text.setTextIsSelectable(true);
		} else if (text.getTag() != null) {
			text.setKeyListener((KeyListener) text.getTag());
			text.setTag(null);
			if (text == et_note && cursorPosition >= 0) {
				// Posted so the caret is placed after the text is laid out. Position 0 scrolls to
				// the top, the end scrolls to the bottom, and the undo history is then cleared.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						NoteFragment fragment = NoteFragment.this;
						int length = fragment.et_note.getText().length();
						if (fragment.cursorPosition > length) {
							fragment.cursorPosition = length;
						}
						fragment.setCursor(fragment.cursorPosition);
						int position = fragment.cursorPosition;
						if (position == 0) {
							fragment.scrollView.fullScroll(0);
						} else if (position == length) {
							fragment.scrollView.fullScroll(View.FOCUS_DOWN);
						}
						fragment.resetUndoBuffer();
					}
				});
			}
		}
		text.setCursorVisible(!readOnly);
		// setCursor acts on the body, even when text is the title field.
		if (text.getSelectionStart() < 0) {
			setCursor(0);
		}
	}

	public final void setReadOnly(boolean readOnly) {
		makeReadOnly(et_title, readOnly);
		makeReadOnly(et_note, readOnly);
		IsOnlyView = readOnly;
	}

	public final void setCursor(int position) {
		EditText note = this.et_note;
		if (note != null) {
			// setSelection throws for positions outside 0..length. The exception is swallowed, so
			// callers can pass stale positions.
			try {
				note.setSelection(position);
			} catch (Exception ex) {
				// позиция вне текста
			}
		}
	}

	public final void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// Focus returns to the last focused field, defaulting to the body, and the keyboard is
			// opened for it.
			View focused = this.lastFocusedEdit;
			if (focused == null) {
				et_note.requestFocus();
				this.lastFocusedEdit = et_note;
			} else {
				focused.requestFocus();
			}
			imm.showSoftInput(this.lastFocusedEdit, 0);
		} else {
			// When nothing has focus, a new unattached View supplies the window token.
			View currentFocus = requireActivity().getCurrentFocus();
			imm.hideSoftInputFromWindow((currentFocus == null ? new View(requireActivity()) : currentFocus).getWindowToken(),
					0);
		}
	}

	// Добавить или заменить префикс в начале каждой выделенной строки
	public final void appendStringBeforeSelection(String prefix, String altPrefix) {
		int selectionStart = et_note.getSelectionStart();
		int selectionEnd = et_note.getSelectionEnd();
		Layout layout = et_note.getLayout();
		int lineForOffset = layout.getLineForOffset(selectionStart);
		int start = lineStart(et_note.getText(), selectionStart);
		layout.getLineEnd(lineForOffset);
		// The range runs from the start of the caret's line to the selection end. split drops
		// trailing empty pieces, so a selection ending just after a line break does not prefix an
		// extra empty line.
		String[] lines = et_note.getText().subSequence(start, selectionEnd).toString().split("\n");
		// The first line decides the direction. If it already starts with prefix, every line gets
		// altPrefix instead, and each line loses whichever of the two it had. Example with "- "
		// and "": "- a","b" become "a","b", while "a","b" become "- a","- b".
		boolean hasPrefix = lines[0].startsWith(prefix);
		String removePrefix;
		if (hasPrefix) {
			removePrefix = prefix;
		} else {
			removePrefix = altPrefix;
		}
		if (hasPrefix) {
			prefix = altPrefix;
		}
		StringBuilder builder = new StringBuilder();
		for (String line : lines) {
			builder.append(prefix);
			if (line.startsWith(removePrefix)) {
				line = line.substring(removePrefix.length());
			} else if (line.startsWith(prefix)) {
				line = line.substring(prefix.length());
			}
			builder.append(line);
			builder.append('\n');
		}
		// Removes the newline added after the last line.
		builder.deleteCharAt(builder.length() - 1);
		String result = builder.toString();
		et_note.getText().replace(start, et_note.getSelectionEnd(), result);
		// A plain caret stays where the replace left it. A selection is widened to cover the
		// rewritten lines.
		if (selectionStart != selectionEnd) {
			et_note.setSelection(start, result.length() + start);
		}
	}

	// Обновить видимость верхней панели с кнопками
	public final void updateTopPanelVisibility() {
		boolean showToolbar = app.prefs.getBoolean("show_edit_toolbar", true);
		// The panel shows only in edit mode with the show_edit_toolbar preference on. Its height
		// is reset to WRAP_CONTENT on each call.
		int visibility = isEditMode && showToolbar ? View.VISIBLE : View.GONE;
		View view = requireActivity().findViewById(R.id.topPanel);
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setLayoutParams(layoutParams);
		view.setVisibility(visibility);
		// A view-only note has no menu, so show_toolbar and md_item are not touched.
		if (IsOnlyView) {
			return;
		}
		show_toolbar.setVisible(isEditMode);
		show_toolbar.setChecked(showToolbar);
		md_item.setVisible(isEditMode);
		if (isEditMode) {
			int icon = showToolbar ? R.drawable.ic_up : R.drawable.ic_down;
			show_toolbar.setIcon(icon);
		}
	}

	// Отобразим пиктограмму редактируемости
	public final void updateUiForMode() {
		// Without the save item (view-only, or no menu yet) only the top panel is updated.
		MenuItem saveItem = save_item;
		if (saveItem != null) {
			if (isEditMode) {
				saveItem.setIcon(R.drawable.ic_save);
				save_item.setTitle(R.string.action_save);
				// Entering edit mode with a plain caret scrolls its line to the top of the view. A
				// selection leaves the scroll position alone.
				int selectionStart = et_note.getSelectionStart();
				if (selectionStart == et_note.getSelectionEnd()) {
					Layout layout = et_note.getLayout();
					if (layout != null) {
						int lineTop = layout.getLineTop(layout.getLineForOffset(selectionStart));
						scrollView.scrollTo(0, lineTop);
					}
				}
			} else {
				// On API 26+ the icon tint is read before setIcon and applied after it, so the
				// edit icon keeps the same tint.
				ColorStateList tint = null;
				if (DialogUtils.isOreoOrLater()) {
					tint = save_item.getIconTintList();
				}
				save_item.setIcon(R.drawable.ic_edit);
				save_item.setTitle(R.string.action_edit);
				if (DialogUtils.isOreoOrLater()) {
					save_item.setIconTintList(tint);
				}
			}
			updateMenuItemStates();
			updateLinkMode();
		}
		updateTopPanelVisibility();
	}

	public final void scheduleRender() {
		if (renderScheduled) {
			return;
		}
		// Calls made during the one-second wait share this single pass.
		renderScheduled = true;
		new Handler().postDelayed(() -> {
			renderScheduled = false;
			// The renderer's after-setText hooks run again on the laid-out text.
			if (markdownRenderer != null) {
				for (MarkwonPlugin plugin : markdownRenderer.getPlugins()) {
					plugin.afterSetText(et_note);
				}
			}
		}, 1000L);
	}

	public final void updateSearchNavigationButtons() {
		// The position is shown one-based: currentIndex -1 with 3 matches reads "0/3".
		searchPositionItem.setTitle(this.search_highlighter.currentIndex + 1 + "/" + this.search_highlighter.matches.size());
		// Prev is enabled from the second match on, and next until the last match.
		DialogUtils.setMenuItemEnabled(searchPrevItem, this.search_highlighter.currentIndex > 0);
		MatchHighlighter highlighter = this.search_highlighter;
		DialogUtils.setMenuItemEnabled(this.searchNextItem, highlighter.currentIndex < highlighter.matches.size() - 1);
	}

	public final void toggleMarkdown(boolean toMarkdown) {
		// Nothing changes when the note already is, or already is not, .md as requested.
		if (fileExtension.equalsIgnoreCase(".md") == toMarkdown) {
			return;
		}
		// Leaving Markdown restores the extension of the stored name. A file that is .md itself,
		// or a new note, ends up as ".txt".
		if (toMarkdown) {
			fileExtension = ".md";
		} else if ((fileExtension = originalExtension()).equalsIgnoreCase(".md")) {
			fileExtension = ".txt";
		}
		// Set directly. The updateMenuItemStates check in updateEditToolbar keeps it, because
		// fileExtension now differs from originalExtension().
		needSave = true;
		updateEditToolbar();
	}

	// Скрыть заголовок, полученный из текста, если это включено в настройках
	public final void updateTitleVisibility() {
		// Only hides the title; nothing here shows it again. The body's parent then uses its
		// bottom padding as its top padding too.
		if (autoTitle && App.hideTitle) {
			et_title.setVisibility(View.GONE);
			View parent = (View) et_note.getParent();
			parent.setPadding(parent.getPaddingLeft(), parent.getPaddingBottom(), parent.getPaddingRight(),
					parent.getPaddingBottom());
		}
	}

	public final boolean checkAutoTitle() {
		boolean isAuto;
		// The title is automatic when it equals makeTitle of the first 45 chars. Example: body
		// "Shopping list\nmilk" with title "Shopping list" gives true.
		if (et_note.length() > 0) {
			int min = Math.min(45, et_note.length());
			String generated = makeTitle(et_note.getText().subSequence(0, min).toString());
			isAuto = et_title.getText().toString().equals(generated);
		} else {
			// With an empty body, an empty title counts as automatic (equal lengths), and so does
			// a title starting with defaultTitle.
			isAuto = et_note.length() == et_title.length() ? true : et_title.getText().toString().startsWith(defaultTitle);
		}
		autoTitle = isAuto;
		return autoTitle;
	}

	public final void clearSearchSpans(Spannable spannable) {
		// Only HighlightSpan instances are removed, so link and Markdown spans stay.
		MatchHighlighter.HighlightSpan[] spans = spannable.getSpans(0, spannable.length(), MatchHighlighter.HighlightSpan.class);
		for (MatchHighlighter.HighlightSpan span : spans) {
			spannable.removeSpan(span);
		}
	}

	public final void editLabels() {
		if (!App.displayLabels) {
			return;
		}
		// The dialog starts with this note's labels checked. On a change it writes its checked set
		// back into labels, marks them for saving and rebuilds the chips. With no labels in the
		// app, it goes straight to adding one.
		LabelsDialog dialog = new LabelsDialog(requireActivity());
		dialog.applyCheckedLabels(labels);
		dialog.listener = new LabelsDialog.LabelsChangedListener() {
			@Override
			public final void onLabelsChanged() {
				NoteFragment fragment = NoteFragment.this;
				fragment.labelsChanged = true;
				dialog.fillCheckedLabels(fragment.labels);
				NoteFragment.this.updateLabelChips();
			}
		};
		if (app.labels.isEmpty()) {
			dialog.addLabel();
		} else {
			dialog.show(getParentFragmentManager(), "");
		}
	}

	// Обработка двойного нажатия
	public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onDoubleTap(MotionEvent event) {
			// With dblClickEdit on, a double tap switches to edit mode after 500 ms, and
			// doubleTapPending stays true meanwhile. Returning false leaves the event to the other
			// handlers.
			NoteFragment fragment = NoteFragment.this;
			if (fragment.dblClickEdit) {
				fragment.doubleTapPending = true;

				// Таймер для обработки двойного нажатия
				new Handler().postDelayed(() -> {
					fragment.doubleTapPending = false;
					fragment.setRealEditMode(true);
				}, 500L);
			}

			return false;
		}

		@Override
		public final boolean onDown(MotionEvent event) {
			// Returning true from onDown lets GestureDetector go on to report later taps,
			// including double taps.
			return true;
		}
	}
}
