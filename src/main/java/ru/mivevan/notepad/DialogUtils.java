/*
 * Static helpers that build the app's dialogs, toasts and menu states in code, and keep some
 * shared state between calls. updateSearchMenu and onSearchOptionSelected share the remembered
 * case-sensitivity item, so it can be disabled while regular-expression search is on. startSplash
 * creates the wait dialog, showDelayedMessage changes its text and dismissProgressDialog closes
 * it; all three work through the static progressDialog and handler fields. The table dialog reads
 * and writes tableAlignment, so the last chosen alignment is preselected the next time the dialog
 * opens.
 */
package ru.mivevan.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import androidx.appcompat.content.res.AppCompatResources;
import storage.FileEntry;
import app.listeners.DialogCancelListener;
import app.listeners.DialogClickListener;
import app.listeners.DismissClickListener;
import app.listeners.ShowDialogRunnable;
import app.listeners.WaitDialog;

import ru.mivevan.notepad.lite.R;

/**
 * Набор различных диалогов и сообщений
 */
public final class DialogUtils
{
    /**
     * Wait dialog created by startSplash, or null when none is open. dismissProgressDialog clears
     * it together with handler, and showDelayedMessage does nothing while either field is null.
     */
    public static WaitDialog progressDialog = null;
    /**
     * Handler bound to the thread that called startSplash; it posts the delayed show and the
     * delayed message changes.
     */
    public static Handler handler = null;
    /**
     * Case-sensitivity item remembered by updateSearchMenu, so that onSearchOptionSelected can
     * enable or disable it when the regular-expression option flips. It holds null if the last
     * menu had no such item.
     */
    public static MenuItem caseSensitiveItem = null;
    /**
     * Values 0 to 3 index both alignStyles and the radio buttons, whose ids are set equal to their
     * index.
     */
    public static int tableAlignment = 0; // Индекс выбранного выравнивания столбцов таблицы

    /// Показывает или скрывает в меню пункты настроек поиска
    public static void updateSearchMenu(Menu menu, boolean visible)
    {
        // Each search option is visible only in search mode. When shown, its check mark is synced
        // from the matching static App flag; hiding an option leaves its check state untouched.
        MenuItem searchImmediate = menu.findItem(R.id.action_search_immediate);
        if (searchImmediate != null)
        {
            searchImmediate.setVisible(visible);
        }
        if (searchImmediate != null && visible)
        {
            searchImmediate.setChecked(App.searchImmediate);
        }

        MenuItem searchUseRegexp = menu.findItem(R.id.action_search_useRegExp);
        if (searchUseRegexp != null)
        {
            searchUseRegexp.setVisible(visible);
        }
        if (searchUseRegexp != null && visible)
        {
            searchUseRegexp.setChecked(App.searchUseRegexp);
        }

        MenuItem searchFileNameOnly = menu.findItem(R.id.action_search_fileName_only);
        if (searchFileNameOnly != null)
        {
            searchFileNameOnly.setVisible(visible);
        }
        if (searchFileNameOnly != null && visible)
        {
            searchFileNameOnly.setChecked(App.searchInFileNameOnly);
        }

        MenuItem searchCaseSensitive = menu.findItem(R.id.action_search_caseSensitive);
        if (searchCaseSensitive != null)
        {
            searchCaseSensitive.setVisible(visible);
        }
        // Stored even when null or when hiding, so a later onSearchOptionSelected always works
        // with the item from the most recent menu.
        caseSensitiveItem = searchCaseSensitive;
        if (caseSensitiveItem != null && visible)
        {
            caseSensitiveItem.setChecked(App.searchCaseSensitive);
            // Case sensitivity is greyed out while regular-expression search is on;
            // onSearchOptionSelected keeps this in step when that option changes.
            caseSensitiveItem.setEnabled(!App.searchUseRegexp);
        }

        // The add and insert actions are the inverse of the search options: they are visible only
        // when not searching.
        setMenuItemVisible(menu, R.id.action_add, !visible);
        setMenuItemVisible(menu, R.id.action_newFolder, !visible);
        setMenuItemVisible(menu, R.id.action_insertFromGallery, !visible);
        setMenuItemVisible(menu, R.id.action_addBookmark, !visible);
    }

    /// Отображает диалоговый выбор папки
    /// @param context Контекст
    /// @param dialogTitle ID строки заголовка диалога
    /// @param rootFolder Корневая папка
    /// @param showSelectDirButton Показывать кнопку выбора текущей папки
    /// @param listener Обработчик событий диалога DirectoryListener
    public static void showDirectoryPicker(Context context, int dialogTitle, FileEntry rootFolder, FileEntry curDir, boolean showSelectDirButton, final DialogUtils.DirectoryListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // One comparator, listing folders before files by name, is passed both to the initial
        // adapter and to the item click listener.
        BackupListAdapter.DirsFirstNameOrder comparator = new BackupListAdapter.DirsFirstNameOrder();

        builder.setNegativeButton(android.R.string.cancel, null); // Текст кнопки отмены выбора папки
        builder.setTitle(dialogTitle);

        final BackupListAdapter.FileListAdapter adapter = BackupListAdapter.buildAdapter(context, rootFolder, curDir, comparator, 0);
        // The builder's item listener is a do-nothing placeholder. Taps are handled by the
        // ListItemClickListener set on the ListView after create(), which gets the root folder,
        // the comparator, the listener and the dialog.
        builder.setAdapter(adapter, new EmptyDialogClickListener());

        final AlertDialog selectDirDlg = builder.create();

        // The ListView is taken from the created dialog so that the neutral button and the item
        // listener can both act on it.
        final ListView lv = selectDirDlg.getListView();
        // Кнопка "выбор текущей папки"
        if (showSelectDirButton)
        {
            // The button for choosing the current folder is added only when showSelectDirButton is
            // true.
            selectDirDlg.setButton(Dialog.BUTTON_NEUTRAL, context.getText(R.string.selectThisDir), new ItemActionClickListener(lv, context, listener, selectDirDlg));
        }

        lv.setOnItemClickListener(new ListItemClickListener(lv, context, rootFolder, comparator, listener, selectDirDlg));

        selectDirDlg.show();
    }

    /// Отображает диалоговое сообщение с заданным заголовком и кнопкой OK
    /// @param ctx Контекст
    /// @param title Заголовок диалога
    /// @param message Отображаемое в диалоге сообщение
    public static void showMessageDialog(Context ctx, String title, String message)
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(title);
        dlg.setMessage(message);
        // Cancelable, so the back key closes the dialog as well as OK.
        dlg.setCancelable(true);
        dlg.setPositiveButton(android.R.string.ok, DialogCancelListener.CANCEL_SECOND);
        dlg.show();
    }

    /// Выводит на экран сообщение с кнопками "да" и "нет"
    /// @param ctx Контекст
    /// @param subj Заголовок темы сообщения
    /// @param body Содержание сообщения
    public static void showYesNoDialog(Context ctx, String subj, String body, DialogInterface.OnClickListener listener)
    {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). An empty subj or body leaves out the title or the
        // message; neither may be null, because isEmpty is called on them.
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        if(!subj.isEmpty())
        {
            dlg.setTitle(subj);
        }
        if(!body.isEmpty())
        {
            dlg.setMessage(body);
        }
        dlg.setPositiveButton(R.string.yes, listener);
        dlg.setNegativeButton(R.string.no, listener);
        dlg.show();
    }

    /// Выводит на экран сообщение с заданным заголовком и ровно двумя кнопками - "да" и "нет"
    /// @param ctx Контекст
    /// @param subj Заголовок темы сообщения
    /// @param body Идентификатор сообщения
    /// @param listener Обработчик нажатий
    public static void showYesNoDialogRes(Context ctx, int subj, int body, DialogInterface.OnClickListener listener)
    {
        showYesNoDialog(ctx, ctx.getString(subj), ctx.getString(body), listener);
    }

    /// Выводит на экран сообщение с заданным заголовком и ровно двумя кнопками - "да" и "нет"
    /// @param ctx Контекст
    /// @param subj Заголовок сообщения
    /// @param listener Обработчик нажатий
    public static void showYesNoMessageRes(Context ctx, int subj, DialogInterface.OnClickListener listener)
    {
        // The empty body makes showYesNoDialog skip the message, leaving only the title and the
        // two buttons.
        showYesNoDialog(ctx, ctx.getString(subj), "", listener);
    }

    /// Выводит на экран диалог выбора числа, пользователь выбирает число и нажимает OK
    /// @param ctx Контекст
    /// @param title Заголовок диалога
    /// @param question Текст вопроса
    /// @param max Максимальное допустимое число
    /// @param initValue Начальное число
    /// @param listener Обработчик событий ввода
    public static void showNumberPicker(Context ctx, int title, int question, int max, int initValue, final TextInputListener listener)
    {
        String subj = ctx.getString(title);
        String body = ctx.getString(question);

        NumberPicker picker = new NumberPicker(ctx);
        // The range is 1 to max with wrapping off, so scrolling stops at both ends; initValue
        // should lie in that range. Example: with max 10 and initValue 3, the picker shows 3 and
        // cannot go below 1 or above 10.
        picker.setMinValue(1);
        picker.setMaxValue(max);
        picker.setValue(initValue);
        picker.setWrapSelectorWheel(false);
        picker.setVerticalScrollBarEnabled(false);

        int pickerWidth = dpToPx(ctx,96);

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(picker);
        // Layout params exist only after addView, so width and centering are set after adding the
        // picker. The 96 dp width comes from dpToPx, for example 192 px at 320 xdpi.
        LinearLayout.LayoutParams lpPicker = (LinearLayout.LayoutParams) picker.getLayoutParams();
        lpPicker.width = pickerWidth;
        lpPicker.gravity = Gravity.CENTER;

        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setView(container);
        dlg.setTitle(subj);

        if(!body.isEmpty())
        {
            dlg.setMessage(body);
        }

        // OK hands the picker and listener to DialogClickListener; Cancel only dismisses the
        // dialog.
        dlg.setPositiveButton(android.R.string.ok, new DialogClickListener(listener, picker, 2));
        dlg.setNegativeButton(android.R.string.cancel, DismissClickListener.DISMISS);
        dlg.create().show();
    }

    /// Выводит на экран диалог ввода пароля
    /// @param ctx Контекст
    /// @param title Заголовок диалога
    /// @param message Идентификатор текста сообщения (0 - без сообщения)
    /// @param listener Обработчик событий текстового ввода
    public static void showNumericInputDialog(Context ctx, int title, int message, final TextInputListener listener)
    {
        final EditText input = new EditText(ctx);
        input.setSingleLine();

        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setView(input);
        input.setText("");
        input.setTransformationMethod(null);

        SharedPreferences prefs = ((App)ctx.getApplicationContext()).prefs;
        // The numericPasword preference, true by default, picks a digits-only password input;
        // otherwise a text password is used. Example: with no stored value, the input type is
        // TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD.
        boolean usePin = prefs.getBoolean("numericPasword", true);

        input.setInputType(usePin ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dlg.setTitle(title);

        // A message of 0 means the dialog shows no message.
        if(message != 0)
        {
            dlg.setMessage(message);
        }

        // OK passes the typed text to listener through TextInputClickListener; Cancel cancels the
        // dialog.
        dlg.setPositiveButton(android.R.string.ok, new TextInputClickListener(listener, input));
        dlg.setNegativeButton(android.R.string.cancel, new CancelClickListener());

        Dialog dlgNew = dlg.create();

        input.requestFocus();
        // Focus and SOFT_INPUT_STATE_VISIBLE are set before show, so the keyboard opens together
        // with the dialog.
        dlgNew.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlgNew.show();
    }

    /// Выводит на экран диалог ввода строки
    /// @param ctx Контекст
    /// @param title Заголовок диалога
    /// @param initText Строка ввода
    /// @param listener Обработчик событий текстового ввода
    public static void showTextInputDialogRes(Context ctx, int title, String initText, TextInputListener listener)
    {
        String subj = ctx.getString(title);
        // An empty body makes showTextInputDialog omit the message.
        String body = "";

        showTextInputDialog(ctx, subj, body, initText, listener);
    }

    /// Выводит на экран диалог ввода строки
    /// @param ctx Контекст
    /// @param subj Заголовок темы сообщения
    /// @param body Содержание сообщения
    /// @param initText Строка ввода
    /// @param listener Обработчик событий текстового ввода
    public static void showTextInputDialog(Context ctx, String subj, String body, String initText, TextInputListener listener)
    {
        final EditText input = new EditText(ctx);
        input.setSingleLine();

        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setView(input);
        input.setText(initText);
        // Single-line text with sentence capitalisation and autocorrect. initText is already in
        // the field when the dialog appears.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        dlg.setTitle(subj);

        if(!body.isEmpty())
        {
            dlg.setMessage(body);
        }

        dlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // A null listener is allowed; OK then only closes the dialog.
                        if (listener != null)
                        {
                            listener.onTextEntered(input.getText().toString());
                        }
                    }
                }
        );

        dlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }
        );

        Dialog dlgNew = dlg.create();

        input.requestFocus();
        dlgNew.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlgNew.show();
    }

    /** Показывает или скрывает пункт меню, возвращает найденный пункт */
    public static MenuItem setMenuItemVisible(Menu menu, int itemId, boolean visible)
    {
        // Returns the found item, or null if the menu has no such id; in that case nothing
        // changes.
        MenuItem item = menu.findItem(itemId);
        if (item != null)
        {
            item.setVisible(visible);
        }
        return item;
    }

    /// Показывает диалог выбора размера таблицы
    public static void showInsertTableDialog(Context ctx, final TableInsertListener listener)
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.insert_table);
        dlg.setNegativeButton(android.R.string.cancel, null);
        // The dialog is created before the grid so that the button handlers can dismiss it.
        final AlertDialog dlgNew = dlg.create();

        // The grid holds max × max buttons; the button in row i, column j inserts a table with i
        // rows and j columns.
        final int max = 5; // максимальная ширина/высота
        final int pad = dpToPx(ctx, 8); // Отступ
        final GridLayout grid = new GridLayout(ctx);

        grid.setPadding(0, pad, 0, pad);
        grid.setColumnCount(max);
        grid.setRowCount(max);
        // Horizontal orientation with max columns fills the grid row by row, so the outer loop
        // index i is the row and j the column.
        grid.setOrientation(GridLayout.HORIZONTAL);

        final int btnWidth = dpToPx(ctx, 48);

        for (int i = 1; i <= max; ++i)
        {
            for (int j = 1; j <= max; ++j)
            {
                Button btn = new Button(ctx);
                // The tag carries (rows, columns) for the click handler.
                btn.setTag(new Pair<>(i,j));
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final Pair<Integer, Integer> coords = (Pair<Integer, Integer>) view.getTag();
                        if (listener != null)
                        {
                            int rows = coords.first;
                            int cols = coords.second;
                            int aligning = tableAlignment;
                            // The listener passed in must be a NoteFragmentCallback, since it is
                            // cast here.
                            NoteFragmentCallback tableHandler = (NoteFragmentCallback) listener;
                            // Строки-разделители заголовка для каждого варианта выравнивания
                            String[] alignStyles = new String[] {"---", ":--", ":-:", "--:"};
                            StringBuilder table = new StringBuilder();
                            for (int row = 1; row <= rows + 1; row++)
                            {
                                for (int col = 1; col <= cols; col++)
                                {
                                    table.append('|');
                                    table.append(row == 2 ? alignStyles[aligning] : "   ");
                                }
                                table.append("|\n");
                            }
                            // The table text goes in at the selection start, meaning the cursor,
                            // of the note editor reached through the callback.
                            tableHandler.fragment.et_note.getText().insert(tableHandler.fragment.et_note.getSelectionStart(), table.toString());
                        }
                        // Dismissed even when listener is null, so any tap on a grid button closes
                        // the dialog.
                        dlgNew.dismiss();
                    }
                });
                // Row 1 shows column numbers and column 1 shows row numbers. The corner button is
                // labelled by both checks and ends up as " 1 "; all other buttons stay blank.
                if (i == 1)
                {
                    btn.setText(" " + String.valueOf(j) + " ");
                }
                if (j == 1)
                {
                    btn.setText(" " + String.valueOf(i) + " ");
                }
                grid.addView(btn);
                GridLayout.LayoutParams lp = (GridLayout.LayoutParams) btn.getLayoutParams();
                // Each button is 48 dp wide, set through the params that addView created.
                lp.width = btnWidth;
            }
        }
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setGravity(Gravity.CENTER);
        wrap.addView(grid);

        LinearLayout cont = new LinearLayout(ctx);
        cont.setOrientation(LinearLayout.VERTICAL);
        cont.addView(wrap);

        RadioGroup alignGrp = new RadioGroup(ctx);
        alignGrp.setOrientation(LinearLayout.HORIZONTAL);
        alignGrp.setGravity(Gravity.CENTER);

        String[] alignDescr = ctx.getResources().getStringArray(R.array.table_align);
        int[] alignIcons = new int[] {
            R.drawable.ic_align_justify,
            R.drawable.ic_align_left,
            R.drawable.ic_align_center,
            R.drawable.ic_align_right
        };
        final int iconOff = ThemeHelper.resolveThemeColor(ctx, R.attr.colorOnBackground);
        final int iconOn = ThemeHelper.resolveThemeColor(ctx, R.attr.colorSecondary);
        // Four buttons, one per alignStyles entry. Each id equals its index, so checkedId in the
        // listener is directly the new tableAlignment.
        for(int i = 0; i < 4; i++)
        {
            RadioButton btn = new RadioButton(ctx);
            btn.setId(i);
            // setTooltipText exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                btn.setTooltipText(alignDescr[i]);
            }
            // Перекраска иконок в соответствии с темой
            Drawable normal = AppCompatResources.getDrawable(ctx, alignIcons[i]);
            normal.setTint(iconOff);
            // The checked drawable is a new instance made from the shared constant state. It is
            // mutated before tinting, so that tinting it does not recolour the unchecked drawable.
            Drawable selected = normal.getConstantState().newDrawable();
            selected.mutate();
            selected.setTint(iconOn);
            StateListDrawable btnTint = new StateListDrawable();
            // The checked state is added first because a StateListDrawable uses the first matching
            // entry, and the empty state set matches every state.
            btnTint.addState(new int[]{ android.R.attr.state_checked }, selected);
            btnTint.addState(new int[]{ }, normal);
            btn.setButtonDrawable(btnTint);

            btn.setPadding(pad, pad, pad, pad);
            alignGrp.addView(btn);
        }
        ((RadioButton) alignGrp.getChildAt(tableAlignment)).setChecked(true);
        // tableAlignment is static, so the choice carries over to the next dialog. The grid
        // handlers above read it when tapped, so a change made before tapping a size takes effect.
        alignGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                tableAlignment = checkedId;
            }
        });

        cont.addView(alignGrp);

        dlgNew.setView(cont);

        dlgNew.show();
    }

    /**
     * MenuItemImpl is an AppCompat internal class, hence the lint suppression; every item in menu
     * is cast to it.
     */
    @SuppressLint("RestrictedApi")
    public static void setActionIconsVisible(Menu menu, boolean visible)
    {
        for (int i = 0; i < menu.size(); ++i)
        {
            androidx.appcompat.view.menu.MenuItemImpl m = (androidx.appcompat.view.menu.MenuItemImpl) menu.getItem(i);
            // Only items that have an icon and are not forced to be action buttons switch between
            // showing if there is room and staying in the overflow.
            if (m.getIcon() != null && !m.requiresActionButton())
            {
                m.setShowAsAction(visible ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /// Преобразует dp в физические пиксели, исходя из того, что 1 dp = 1/160 дюйма
    /// @param ctx Контекст
    /// @param dp Значение в dp
    /// @return Число физических пикселей
    public static int dpToPx(Context ctx, int dp)
    {
        // Uses the screen's physical horizontal dpi rather than its density bucket. Example: xdpi
        // 320 and dp 8 give 320 / 160 × 8 = 16 px.
        float xdpi = ctx.getResources().getDisplayMetrics().xdpi;

        return Math.round(xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /// Компилирует шаблон (если включен соответствующий опцией режим)
    /// @param parent родительское окно
    /// @param findWhat строка шаблона
    /// @return скомпилированный шаблон или null, если режим выключен или шаблон не компилируется
    public static Pattern compileSearchPattern(Activity parent, String findWhat)
    {
        // Reads the regular-expression flag from the default shared preferences. A null result
        // covers both cases: the option is off, or the pattern failed to compile, in which case a
        // short error toast is shown first.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
        boolean isRegExSearch = prefs.getBoolean("search_useRegexp", false);
        Pattern compiledPattern = null;
        if (isRegExSearch)
        {
            try
            {
                compiledPattern = Pattern.compile(findWhat);
            }
            catch (PatternSyntaxException pse)
            {
                showToast(parent, parent.getString(R.string.search_regexp_error), Toast.LENGTH_SHORT);
                compiledPattern = null;
            }
        }
        return compiledPattern;
    }

    public static Spanned createSmallText(String text)
    {
        SpannableString subText = new SpannableString(text);
        // The span covers the whole string at 80% of the surrounding text size.
        subText.setSpan(new RelativeSizeSpan(0.8f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return subText;
    }

    /// Проверка версии ОС
    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /// Вывод в логи с уровнем Debug
    public static void logDebug(String message)
    {
        // All debug output goes under a single fixed tag.
        Log.d("ru.mivevan.notepad", message);
    }

    /// Получает текущую дату и время UTC
    public static String getUtcTimestamp()
    {
        // Formats the current moment in UTC as zero-padded year-month-day, an underscore, then
        // 24-hour hours:minutes:seconds. The pattern is applied before format is called.
        SimpleDateFormat sDateFormat = new SimpleDateFormat();
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date curDate = new java.util.Date();
        sDateFormat.applyPattern("yyyy-MM-dd_HH:mm:ss");
        return sDateFormat.format(curDate);
    }

    /// Обработчик выбора пунктов меню поиска
    public static void onSearchOptionSelected(App app, MenuItem item, SearchView searchView)
    {
        // The check mark is flipped by hand, since checkable menu items are not toggled
        // automatically. The new state is stored both in the static App flag and in app.prefs.
        boolean checked = !item.isChecked();
        item.setChecked(checked);

        switch (item.getItemId())
        {
            case R.id.action_search_caseSensitive:
                App.searchCaseSensitive = checked;
                app.prefs.edit().putBoolean("search_caseSensitive", checked).apply();
                break;
            case R.id.action_search_useRegExp:
                App.searchUseRegexp = checked;
                app.prefs.edit().putBoolean("search_useRegexp", checked).apply();
                if (caseSensitiveItem != null)
                {
                    // Turning regular-expression search on disables the case-sensitivity item, and
                    // turning it off enables it again.
                    caseSensitiveItem.setEnabled(!App.searchUseRegexp);
                }
                break;
            case R.id.action_search_immediate:
                App.searchImmediate = checked;
                app.prefs.edit().putBoolean("search_immediate", checked).apply();
                break;
            case R.id.action_search_fileName_only:
                App.searchInFileNameOnly = checked;
                app.prefs.edit().putBoolean("search_InFileNameOnly", checked).apply();
                break;
        }

        // With immediate search on, the current query is resubmitted so the results follow the
        // changed option. This also happens when immediate search itself has just been switched
        // on.
        if (App.searchImmediate)
        {
            searchView.setQuery(searchView.getQuery(), true);
        }
    }

    public static void setMenuItemEnabled(MenuItem mi, boolean enabled)
    {
        if (mi == null)
        {
            return;
        }

        mi.setEnabled(enabled);
        // A null item is ignored. The icon's opacity follows the item's state after the change:
        // 255 when enabled, 128 when disabled.
        int opacity = mi.isEnabled() ? 255 : 128;

        if (mi.getIcon() != null)
        {
            mi.getIcon().setAlpha(opacity);
        }
    }

    /// Через секунду меняет текст в окне ожидания
    public static void showDelayedMessage(final String message)
    {
        // Does nothing unless startSplash has run and dismissProgressDialog has not run since.
        if (DialogUtils.handler != null && DialogUtils.progressDialog != null)
        {
            DialogUtils.handler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        // Checked again at run time, because dismissProgressDialog may have closed
                        // the dialog and nulled the field during the one-second delay.
                        if (progressDialog != null)
                        {
                            progressDialog.setMessage(message);
                        }
                    }
                },
                1000
            );
        }
    }

    /// Показывает сообщение с заданным ID ресурса
    public static void showToastRes(Context ctx, int msgId)
    {
        showToast(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT);
    }

    /// Показывает сообщение с заданным ID ресурса
    public static void showToastResDuration(Context ctx, int msgId, int duration)
    {
        DialogUtils.showToast(ctx, ctx.getString(msgId), duration);
    }

    /// Показывает уведомление
    public static void showToast(Context ctx, String msg, int duration)
    {
        Toast.makeText(ctx.getApplicationContext(), msg, duration).show();
    }

    /// Создаёт окно ожидания и откладывает его показ на секунду
    public static void startSplash(final Context ctx)
    {
        // The wait dialog is created at once but shown only after 1000 ms by ShowDialogRunnable.
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        progressDialog = new WaitDialog(ctx, ctx);

        handler = new Handler();
        handler.postDelayed(new ShowDialogRunnable(), 1000);
    }

    /// Закрывает окно ожидания
    public static void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            // Both fields are cleared together, so later showDelayedMessage calls do nothing.
            progressDialog.dismiss();
            progressDialog = null;
            handler = null;
        }
    }

    /// Показывает диалог-подсказку с возможностью запретить повторный показ.
    /// Сообщение выводится на основе идентификатора ресурса, возвращает
    /// true, если сообщение было фактически показано.
    public static boolean showHintOnce(Context ctx, final int resId)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The hint is suppressed once the preference "hint_" + resId is true. Example: resId 42
        // uses the key "hint_42".
        boolean canShow = !prefs.getBoolean("hint_" + resId, false);
        if (canShow)
        {
            int gapDp = 12;
            // spacing is one dp in pixels, rounded before it is multiplied, so every gap is a
            // whole multiple of it. Example: xdpi 420 gives 2.625, rounded to 3 px, which makes a
            // 36 px space, a 36 px top margin and 72 px side margins.
            int spacing = Math.round(ctx.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 1.0f);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle(R.string.dialog_hint_title);

            LinearLayout vertMain = new LinearLayout(ctx);
            vertMain.setOrientation(LinearLayout.VERTICAL);

            TextView textDescr = new TextView(ctx);
            textDescr.setText(ctx.getString(resId));
            // The single-argument setTextAppearance exists from API 23; older versions need the
            // overload that takes a context.
            if (isMarshmallowOrLater())
            {
                textDescr.setTextAppearance(android.R.style.TextAppearance_Widget_TextView);
            }
            else
            {
                textDescr.setTextAppearance(ctx, android.R.style.TextAppearance_Widget_TextView);
            }
            vertMain.addView(textDescr);

            Space delim = new Space(ctx);
            vertMain.addView(delim);
            delim.getLayoutParams().height = spacing * gapDp;

            CheckBox doNotShowCtl = new CheckBox(ctx);
            doNotShowCtl.setText(R.string.do_not_show_again);

            doNotShowCtl.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String key = "hint_" + resId;
                    boolean doNotShow = ((CheckBox) v).isChecked();
                    // Each click stores the box's current state, so unticking it again before
                    // closing brings the hint back next time.
                    prefs.edit().putBoolean(key, doNotShow).apply();
                }
            });

            vertMain.addView(doNotShowCtl);

            LinearLayout padding = new LinearLayout(ctx);
            padding.setOrientation(LinearLayout.VERTICAL);
            padding.addView(vertMain);

            // The margins go on vertMain's params inside the outer container, which insets the
            // dialog body.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vertMain.getLayoutParams();
            lp.topMargin = spacing * 12;
            int sideMarginDp = 24;
            lp.leftMargin = sideMarginDp * spacing;
            lp.rightMargin = sideMarginDp * spacing;

            builder.setView(padding);
            builder.setPositiveButton(android.R.string.yes, DismissClickListener.CANCEL);
            builder.show();
        }
        // True only when the dialog was shown on this call.
        return canShow;
    }

    /// Делегат обратного вызова при завершении ввода текста
    public interface TextInputListener
    {
        void onTextEntered(String inputText);
    }

    /// Делегат обратного вызова при выборе папки
    public interface DirectoryListener
    {
        void onDirectoryChosen(AlertDialog dialog, FileEntry dir);
    }

    /**
     * Declares no methods; showInsertTableDialog casts the object it receives to
     * NoteFragmentCallback.
     */
    public interface TableInsertListener
    {
    }
}
