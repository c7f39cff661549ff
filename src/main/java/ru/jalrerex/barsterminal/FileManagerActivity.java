package ru.jalrerex.barsterminal;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends ListActivity {

	private List<String> directoryEntries = new ArrayList<String>();
	private List<Integer> directoryColors = new ArrayList<Integer>();
	private File currentDirectory = null;

	// Сохранённые настройки
	private SharedPreferences mPreferences = null;

	// Ключ для хранения пути (так как у нас только один элемент, то выбираем
	// любое имя)
	public final String currentDirSaved = "currentDirSaved";

	// Расширение файла деревьев
	public static final String fileExt = ".scn";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);

		init(null);

	} // onCreate

	/**
	 * A null path, or one that is no longer a folder, opens the storage root. If storage is not
	 * mounted, currentDirectory stays unchanged and only a toast is shown.
	 */
	private void init(String path) {
		// Проверка доступности носителя
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Можно читать/писать
			if (path != null && new File(path).isDirectory())
				currentDirectory = new File(path);
			else
				currentDirectory = Environment.getExternalStorageDirectory();
			browseTo(currentDirectory);
		} else {
			// Чтение/запись невозможны
			Toast toast = Toast.makeText(this,
					getString(R.string.err_no_access_to_storage),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	// Перейти на уровень выше
	private void upOneLevel() {
		// At the root getParent() is null, so going up stops there.
		if (currentDirectory.getParent() != null)
			this.browseTo(currentDirectory.getParentFile());
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Поиск сохранённых настроек
		if (mPreferences == null)
			mPreferences = getPreferences(MODE_PRIVATE);
		// This restores the directory saved in onPause. On the first run the value is null, and
		// init falls back to the storage root, as it does when the folder is gone.
		String path = mPreferences.getString(currentDirSaved, null);
		init(path);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if ((currentDirectory != null) && (mPreferences != null)) {
			// Сохранение пути
			SharedPreferences.Editor editor = mPreferences.edit();
			String path = currentDirectory.getAbsolutePath();
			if (path != null) {
				editor.putString(currentDirSaved, path);
				// The path is saved on every pause so that the next onResume reopens the same
				// directory.
				editor.commit();
			}
		}
	}

	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			File[] files = aDirectory.listFiles();
			fill(files);
			TextView titleManager = (TextView) findViewById(R.id.titleManager);
			titleManager.setText(aDirectory.getAbsolutePath());
		} else if (aDirectory.isFile()) {
			// Проверка на возможность чтения файла
			if (aDirectory.canRead()) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("file://"
						+ aDirectory.getAbsolutePath()));
				setResult(RESULT_OK, i);
				finish();
			} else {
				Toast toast = Toast.makeText(this,
						getString(R.string.err_can_not_read_file),
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.err_fs),
					Toast.LENGTH_LONG);
			toast.show();
		}

	}

	/**
	 * Entries and colors are parallel lists that ColoredAdapter pairs by index, so every add to
	 * one must be matched by an add to the other. The order is "..", then folders, then ".scn"
	 * files shown without the extension ("tree.scn" becomes "tree").
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();
		this.directoryColors.clear();

		// Add the ".." entry if we aren't in the root directory
		if (this.currentDirectory.getParent() != null) {
			this.directoryEntries.add("..");
			this.directoryColors.add(Color.LTGRAY);
		}

		// listFiles() returns null when the folder cannot be read; the list then holds only "..",
		// if present.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					this.directoryEntries.add(file.getName());
					this.directoryColors.add(Color.YELLOW);
				}
			}
			for (File file : files) {
				if (file.getName().endsWith(fileExt)) {
					String name = file.getName();
					name = name.substring(0, name.length() - fileExt.length());
					this.directoryEntries.add(name);
					this.directoryColors.add(Color.WHITE);
				}
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.err_fs),
					Toast.LENGTH_LONG);
			toast.show();
		}

		ArrayAdapter<String> directoryList = new ColoredAdapter(this,
				R.layout.filemanager_row, this.directoryEntries,
				this.directoryColors);

		setListAdapter(directoryList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The position indexes directoryEntries directly; this is valid because the adapter was
		// built from the same list.
		String selectedFileString = this.directoryEntries.get(position);
		// Определяем в какую папку нужно перейти
		// Переход в папку выше
		if (selectedFileString.equals("..")) {
			this.upOneLevel();
		} else {
			// File rows lack ".scn", so when the bare name does not exist the extension is added
			// back: "tree" becomes "tree.scn".
			File clickedFile = new File(this.currentDirectory.getAbsolutePath()
					+ "/" + selectedFileString);
			// Добавление стандартного расширения
			if (!clickedFile.exists())
				clickedFile = new File(clickedFile.getAbsolutePath() + fileExt);
			// Переход в подпапку
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}
}
