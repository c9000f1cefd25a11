/*
 * Keeps the list of ROM files shown to the user, with per-file details used to sort it and to
 * build fast-scroll sections. Each Item derives its name, first letter, parent folder and size
 * from its path, and takes a last-played time from the modification time of its auto save state
 * file. createItemList adds the items, sorts them by name and can drop adjacent duplicates.
 * sortItems then picks one of four comparators, each also acting as a SectionIndexer, sorts the
 * list with it and builds its section index. mIndexer stays null until sortItems runs, so
 * buildSectionIndex and getIndexer depend on that call having come first.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class RomInfo {

	/**
	 * One ROM entry; every derived field is recomputed from path by update().
	 */
	public class Item {
		String path;
		String name;
		long size;
		/**
		 * Stays INVALID_TIME while no auto save state file exists for this ROM.
		 */
		long lastPlayed = INVALID_TIME;
		/**
		 * Whole calendar days since the last play, or -1 when there is no auto save state.
		 */
		int lastPlayedDay = -1;
		String dir;
		/**
		 * Upper-cased first character of name, used as the fast-scroll section key.
		 */
		String letter;
		String nameExt;

		Item(String path) {
			this.path = path;
			update();
		}

		/**
		 * Strips the extension only when the last dot is at index 2 or later, e.g. "ab.gba" gives
		 * "ab", but "a.gba" (dot at 1) and ".gba" are kept whole.
		 */
		private String getDisplayName(String path) {
			File file = new File(path);
			String name = file.getName();
			int index = name.lastIndexOf(".");
			if (index > 1) {
				name = name.substring(0, index);
			}
			return name;
		}

		/**
		 * Compares the calendar dates at midnight rather than exact times, so a play at 23:59
		 * yesterday checked at 00:01 today counts as 1 day.
		 */
		private int getElapsedDayCount(long lastPlayed) {
			Calendar nowCal = Calendar.getInstance();
			Calendar nowDateCal = Calendar.getInstance();
			nowDateCal.clear();
			nowDateCal.set(
				nowCal.get(Calendar.YEAR),
				nowCal.get(Calendar.MONTH),
				nowCal.get(Calendar.DAY_OF_MONTH),
				0, 0, 0);

			// Reusing nowCal is fine because today's date fields were already copied into
			// nowDateCal.
			Calendar lastPlayCal = nowCal;
			lastPlayCal.setTimeInMillis(lastPlayed);
			Calendar lastPlayDateCal = Calendar.getInstance();
			lastPlayDateCal.clear();
			lastPlayDateCal.set(
				lastPlayCal.get(Calendar.YEAR),
				lastPlayCal.get(Calendar.MONTH),
				lastPlayCal.get(Calendar.DAY_OF_MONTH),
				0, 0, 0);

			long elapsed = nowDateCal.getTimeInMillis() - lastPlayDateCal.getTimeInMillis();
			// rounded, since a daylight saving change makes the gap an hour shorter or longer
			return (int)Math.round(elapsed / (1000.0 * 60 * 60 * 24));
		}

		private String getFileName(String path) {
			File file = new File(path);
			return file.getName();
		}

		/**
		 * Keeps the trailing separator, e.g. "/sdcard/roms/x.gba" gives "/sdcard/roms/".
		 */
		private String getParentDir(String path) {
			File file = new File(path);
			String fileName = file.getName();
			return path.substring(0, path.length() - fileName.length());
		}

		public void update() {
			try {
				File file = new File(path);
				name = getDisplayName(path);
				nameExt = getFileName(path);
				// An empty name throws here, and the catch then leaves the fields below at their
				// previous values.
				letter = name.substring(0, 1).toUpperCase();
				dir = getParentDir(path);
				// A missing file gets size -1, so it sorts first under an ascending size sort.
				size = file.exists() ? file.length() : -1;
				String saveStatePath = SaveFileName.getAutoSaveStatePath(path);
				File saveStateFile = new File(saveStatePath);
				if (saveStateFile.exists()) {
					lastPlayed = saveStateFile.lastModified();
					lastPlayedDay = getElapsedDayCount(lastPlayed);
				} else {
					lastPlayed = INVALID_TIME;
					lastPlayedDay = -1;
				}
			} catch (Exception e) {
			}
		}

		public void update(String path) {
			this.path = path;
			update();
		}
	}

	/**
	 * Default comparator and indexer: it treats all items as equal and has no sections, so
	 * DirIndexer, SizeIndexer and LastPlayedIndexer keep this empty section list.
	 */
	public class BaseIndexer
		implements Comparator<Item>, SectionIndexer
	{
		protected boolean mReverse;

		BaseIndexer(boolean reverse) {
			mReverse = reverse;
		}

		public int compare(Item item0, Item item1) {
			return 0;
		}

		public void buildSectionIndex() {
		}

		public int getPositionForSection(int section) {
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			return new Object[0];
		}
	}

	public class DirIndexer extends BaseIndexer {
		DirIndexer(boolean reverse) {
			super(reverse);
		}

		/**
		 * Compares folders case-sensitively as plain strings; reverse swaps the operands.
		 */
		@Override
		public int compare(Item item0, Item item1) {
			return mReverse ?
				item1.dir.compareTo(item0.dir) :
				item0.dir.compareTo(item1.dir);
		}
	}

	private class LastPlayedIndexer extends BaseIndexer {
		LastPlayedIndexer(boolean reverse) {
			super(reverse);
		}

		/**
		 * Without reverse, newer times come first, e.g. 2000, 1000, then -1 for ROMs never saved.
		 */
		@Override
		public int compare(Item item0, Item item1) {
			Long lastPlayed0 = item0.lastPlayed;
			Long lastPlayed1 = item1.lastPlayed;
			return mReverse ?
				lastPlayed0.compareTo(lastPlayed1) :
				lastPlayed1.compareTo(lastPlayed0);
		}
	}

	private class NameIndexer extends BaseIndexer {
		private class NameIndex {
			Item item;
			int position;

			NameIndex(Item item, int position) {
				this.item = item;
				this.position = position;
			}

			public String toString() {
				return item.letter;
			}
		}

		private NameIndex[] mNameIndex;

		NameIndexer(boolean reverse) {
			super(reverse);
		}

		/**
		 * Records the first list position of each distinct letter, which relies on items being
		 * sorted by name so that each letter forms one run; e.g. letters A, A, B, D at positions 0
		 * to 3 give sections A at 0, B at 2 and D at 3.
		 */
		@Override
		public void buildSectionIndex() {
			ArrayList<NameIndex> list = new ArrayList<NameIndex>();
			for (int i = 0; i < getItemCount(); ++i) {
				Item item = getItem(i);
				boolean found = false;
				for (int j = 0; j < list.size(); ++j) {
					if (item.letter.equals(list.get(j).item.letter)) {
						found = true;
						break;
					}
				}
				if(!found) {
					list.add(new NameIndex(item, i));
				}
			}
			mNameIndex = new NameIndex[list.size()];
			list.toArray(mNameIndex);
		}

		@Override
		public int compare(Item item0, Item item1) {
			return mReverse ?
				item1.name.compareToIgnoreCase(item0.name) :
				item0.name.compareToIgnoreCase(item1.name);
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index outside the array lands in the catch and gives position 0.
			try {
				return mNameIndex[section].position;
			} catch (Exception e) {
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			String letter = getItem(position).letter;
			for (int i = 0; i < mNameIndex.length; ++i) {
				if (letter.equals(mNameIndex[i].item.letter)) {
					return i;
				}
			}
			return 0;
		}
		@Override
		public Object[] getSections() {
			return mNameIndex;
		}
	}

	private class SizeIndexer extends BaseIndexer {
		SizeIndexer(boolean reverse) {
			super(reverse);
		}

		@Override
		public int compare(Item item0, Item item1) {
			// Boxes the sizes so Long.compareTo can be used; reverse puts the larger files first.
			Long size0 = item0.size;
			Long size1 = item1.size;
			return mReverse ?
				size1.compareTo(size0) :
				size0.compareTo(size1);
		}
	}

	public static final int SORT_TYPE_NAME = 0;
	public static final int SORT_TYPE_DIR = 1;
	public static final int SORT_TYPE_SIZE = 2;
	public static final int SORT_TYPE_LASTPLAYED = 3;

	public static final long INVALID_TIME = -1;

	/**
	 * Order is whatever the last sort produced; positions passed to getItem and the indexers refer
	 * to this order.
	 */
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private BaseIndexer mIndexer = null;

	/**
	 * Keeps the first item of each run of items with the same name and size; a match is removed
	 * and j steps back so the next item shifts into place, e.g. names x, x, x with equal sizes
	 * shrink to one x. The inner scan stops at the first item that differs, so it only catches
	 * adjacent duplicates.
	 */
	private void deleteDuplicateFiles() {
		int i = 0;
		while (i < mItems.size()) {
			Item thisItem = mItems.get(i++);
			int j = i;
			while (j < mItems.size()) {
				Item checkItem = mItems.get(j++);
				if (!thisItem.name.equals(checkItem.name) ||
					thisItem.size != checkItem.size) {
					break;
				}
				mItems.remove(--j);
			}
		}
	}

	public void buildSectionIndex() {
		mIndexer.buildSectionIndex();
	}

	public void clear() {
		mItems.clear();
	}

	public void createItemList(ArrayList<String> fileArray, boolean deleteDuplicateFiles) {
		for (String file : fileArray) {
			Item item = new Item(file);
			mItems.add(item);
		}
		// Sorts by name first, so duplicates are adjacent for deleteDuplicateFiles; new items are
		// appended, so callers call clear() for a fresh list.
		Collections.sort(mItems, new NameIndexer(false));
		if(deleteDuplicateFiles) {
			deleteDuplicateFiles();
		}
	}

	/**
	 * Item does not override equals, so this matches the same instance, not an equal path.
	 */
	public int findItem(Item item) {
		return mItems.indexOf(item);
	}

	public BaseIndexer getIndexer() {
		return mIndexer;
	}

	public Item getItem(int position) {
		// An out-of-range position returns null rather than throwing.
		try {
			return mItems.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	public int getItemCount() {
		return mItems.size();
	}

	public void removeItem(Item item) {
		mItems.remove(item);
	}

	public void sortItems(int sortType, boolean reverse) {
		switch (sortType) {
		case SORT_TYPE_NAME:
			mIndexer = new NameIndexer(reverse);
			break;
		case SORT_TYPE_DIR:
			mIndexer = new DirIndexer(reverse);
			break;
		case SORT_TYPE_SIZE:
			mIndexer = new SizeIndexer(reverse);
			break;
		case SORT_TYPE_LASTPLAYED:
			mIndexer = new LastPlayedIndexer(reverse);
			break;
		default:
			break;
		}
		// An unknown sortType leaves the previous indexer in place and re-sorts with it.
		Collections.sort(mItems, mIndexer);
		mIndexer.buildSectionIndex();
	}

	/**
	 * Refreshes only the first item whose path matches, and does not re-sort, even if its size or
	 * last-played time changed.
	 */
	public void updateItemFromPath(String path) {
		for (int i = 0; i < mItems.size(); ++i) {
			Item item = mItems.get(i);
			if (item.path.equals(path)) {
				item.update();
				break;
			}
		}
	}
}
