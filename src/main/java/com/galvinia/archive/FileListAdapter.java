/*
 * Lists records from a memory-mapped file of fixed 256-byte records, built by RecordIndex from a
 * zip's entries, a downloaded listing or a local directory, and draws them as list rows. openPath
 * picks the index, rebuilds it when its stamp is out of date, maps it, and has PfScene.findBitSet
 * mark the matching records in a bit mask. The visible rows are the set bits in order, optionally
 * after a "[..]" parent row. getView, getItem and getFullPathAt all turn a list position into a
 * record through nthSetBit, which remembers its last answer. Thumbnails load on two thread pools
 * through ThumbnailLoader, which checks pendingPaths to see whether its ImageView still wants that
 * image.
 */
package com.galvinia.archive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinia.buf3d.ResourceIds;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrepdlg.LibraryDownloader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileListAdapter extends BaseAdapter implements Runnable {
	/**
	 * Stored by openPath; when it is null, openPath offers no download dialog and run does
	 * nothing.
	 */
	ListFragment page;
	Context context;
	int titleColor;
	int folderBackground, fileBackground;
	Bitmap upIcon, folderIcon;
	/**
	 * When true, position 0 is the "[..]" row and every other position is shifted down by one
	 * before it is mapped to a record.
	 */
	boolean hasParentRow = false;
	RelativeLayout.LayoutParams textLayout, iconLayout;
	/**
	 * Maps each thumbnail ImageView to the preview it should show now; weak keys let views dropped
	 * by the list be collected, and a newer entry makes older loaders for that view stale.
	 */
	final Map pendingPaths = Collections.synchronizedMap(new WeakHashMap());

	ExecutorService remoteExecutor, localExecutor;

	public FileListAdapter(final Context context) {
		this.context = context;
		titleColor = ContextCompat.getColor(context,
				android.R.color.white);
		folderBackground = ContextCompat.getColor(context,
				android.R.color.darker_gray);
		fileBackground = ContextCompat.getColor(context,
				android.R.color.black);
		upIcon = BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.bufdirectory_up);
		folderIcon = BitmapFactory.decodeResource(context.getResources(),
				ResourceIds.bufdirectory_icon);
		textLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 69 is the thumbnail's id set in fillRow, so the text block stays to the left of the
		// icon.
		textLayout.addRule(RelativeLayout.LEFT_OF, 69);
		textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The 60 dp icon size in pixels, e.g. density 2.0 gives 120 px.
		int iconSize = (int) (context.getResources().getDisplayMetrics().density * 60);
		iconLayout = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		int numCores;
		try {
			numCores = Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
			// Default to 2 if detection fails
			numCores = 2;
		}
		// Separate pools mean previews already cached on disk are not queued behind network
		// downloads.
		remoteExecutor = Executors.newFixedThreadPool(numCores);
		localExecutor = Executors.newFixedThreadPool(numCores);

	}

	/**
	 * Builds a row on first use, or reuses a recycled one by finding its views by the ids 69 to 71
	 * set here, then fills it from the record behind the position.
	 */
	private synchronized View fillRow(final int position, View reuseView, final ViewGroup parent, int itemType) {
		View thisRow = reuseView;
		TextView title = null;
		TextView subtitle = null;
		ImageView thumbnail = null;
		if (reuseView == null) {
			LinearLayout group = new LinearLayout(parent.getContext());
			group.setOrientation(LinearLayout.VERTICAL);
			title = new TextView(parent.getContext());
			group.addView(title, 0);
			subtitle = new TextView(parent.getContext());
			group.addView(subtitle, 1);
			title.setId(70);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			title.setTextColor(titleColor);

			subtitle.setId(71);
			subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			subtitle.setTextColor(titleColor);

			RelativeLayout rowLayout = new RelativeLayout(parent.getContext());

			thumbnail = new ImageView(parent.getContext());
			thumbnail.setId(69);
			rowLayout.addView(thumbnail, 0, iconLayout);
			rowLayout.addView(group, 1, textLayout);
			thisRow = rowLayout;
		} else {
			title = (TextView) thisRow.findViewById(70);
			subtitle = (TextView) thisRow.findViewById(71);
			thumbnail = (ImageView) thisRow.findViewById(69);
		}
		Bitmap backgroundImg = null;
		boolean isCategory = false;
		boolean isZip = false;
		String titleString = null;
		String subtitleString = null;

		// The parent row gets the up icon; the "&&&" marker makes any loader still running for
		// this view stale.
		if (hasParentRow && position == 0) {
			thisRow.setBackgroundColor(folderBackground);
			subtitle.setText(null);
			title.setText("[..]");
			// Marks the view so that no pending thumbnail load replaces the up icon
			synchronized(pendingPaths) {
				pendingPaths.put(thumbnail, "&&&");
			}
			thumbnail.setImageBitmap(upIcon);
		} else {
			// Example: with a parent row, list position 3 is the fourth set bit counted from zero,
			// properPos 2.
			int properPos = hasParentRow ? position - 1 : position;
			int indexInSet = -1;
			if (entryBits != null)
				indexInSet = nthSetBit(properPos);
			if (indexInSet >= 0) {
				nameBuffer.position(0);
				// Position is reset first because other reads on this shared buffer move it.
				titleString = PfScene.getShowName(nameBuffer, indexInSet, innerPath);
				// Names ending in "/" are folders, shown in brackets without the slash; ".zip"
				// names are also shown as folders but keep their suffix.
				if (titleString.endsWith("/")) {
					isCategory = true;
					titleString = "[" + titleString.substring(0, titleString.length() - 1) + "]";
				}
				else {
					try {
						if (titleString.endsWith(".zip")) {
							isCategory = true;
							isZip = true;
							titleString = "[" + titleString + "]";
						}

						// The subtitle is the record's raw name: the first 248 bytes of record
						// indexInSet. trim also drops the zero padding, since it removes all
						// characters up to a space.
						nameBuffer.position(indexInSet * 256);
						nameBuffer.get(nameBytes);
						subtitleString = new String(nameBytes,
								"US-ASCII").trim();
					} catch (Exception ignore) {
					}
				}
			}
			if (isCategory) {
				backgroundImg = folderIcon;
				thisRow.setBackgroundColor(folderBackground);
				if (!isZip && !localMode) {
					// Number of records up to the next match, shown as the folder's entry count
					int nextBit = entryBits.nextSetBit(indexInSet + 1);
					if (nextBit < 0)
						nextBit = counts[1] + 1;
					titleString += " [" + Integer.toString(nextBit - indexInSet) + "]";
				}
			} else {
				thisRow.setBackgroundColor(fileBackground);
				// Clears a recycled row's old image before the load for this record starts.
				thumbnail.setImageBitmap(null);

				File cached = null;
				try {
					// Any failure here, including one from getCachedPreview, leaves the row
					// without a thumbnail.
					cached = WallpaperHelper.getCachedPreview(subtitleString);
					if (cached != null && cached.exists()) {
						localExecutor.submit(new ThumbnailLoader(this, subtitleString, thumbnail));
					} else {
						remoteExecutor.submit(new ThumbnailLoader(this, subtitleString, thumbnail));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Underlines and bolds the first match of the lowercased query, e.g. title "Sunset"
			// with filter "set" becomes "Sun<u><b>set</b></u>".
			if (titleString != null && filterText != null) {
				int mark = titleString.toLowerCase(Locale.getDefault()).indexOf(filterText);
				if (mark >= 0) {
					int len = filterText.length();
					title.setText(Html.fromHtml(titleString.substring(0, mark) + "<u><b>"
							+ titleString.substring(mark, mark + len) + "</b></u>"
							+ titleString.substring(mark + len)));
				} else {
					title.setText(titleString);
				}
				if (subtitleString != null) {
					mark = subtitleString.toLowerCase(Locale.getDefault()).indexOf(
							filterText);
					if (mark >= 0) {
						int len = filterText.length();
						subtitle.setText(Html.fromHtml(subtitleString
								.substring(0, mark)
								+ "<u><b>"
								+ subtitleString.substring(mark, mark + len)
								+ "</b></u>" + subtitleString.substring(mark + len)));
					} else
						subtitle.setText(subtitleString);
				} else
					subtitle.setText(subtitleString);
			} else {
				subtitle.setText(subtitleString);
				title.setText(titleString);
			}
			// Folder rows mark the view with "&&&" so that a loader started for this view's
			// previous file cannot replace the folder icon.
			if (backgroundImg != null) {
				// Marks the view so that no pending thumbnail load replaces this icon
				synchronized(pendingPaths) {
					pendingPaths.put(thumbnail, "&&&");
				}
				thumbnail.setImageBitmap(backgroundImg);
			}
		}
		return thisRow;
	}

	/**
	 * Reads bytes from position to limit as little-endian bits: bit 0 of the first byte is bit 0
	 * of the set. Before KitKat the packing is done by hand, e.g. a single byte 0x05 sets bits 0
	 * and 2.
	 */
	@SuppressLint("NewApi")
	static public BitSet toBitSet(ByteBuffer byteBuffer) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// slice starts at the current position, so absolute index len - 1 below is the last
			// remaining byte.
			byteBuffer = byteBuffer.slice().order(ByteOrder.LITTLE_ENDIAN);
			int len = byteBuffer.remaining();
			// Trailing zero bytes are dropped so that the long array holds only the bytes that
			// have bits set.
			while (len > 0 && byteBuffer.get(len - 1) == 0) {
				len--;
			}
			long longBuffer[] = new long[(len + 7) / 8];
			byteBuffer.limit(len);
			int i = 0;
			while (byteBuffer.remaining() >= 8) {
				longBuffer[i++] = byteBuffer.getLong();
			}
			len = byteBuffer.remaining();
			for (int b = 0; b < len; b++) {
				// The last 1 to 7 bytes fill the low end of the final long, byte b at bit 8 * b.
				longBuffer[i] |= (((long) byteBuffer.get()) & 0xFF) << (8 * b);
			}
			BitSet toRtn = new BitSet(longBuffer.length * 64);
			for (i = 0; i < longBuffer.length; i++) {
				long currLong = longBuffer[i];
				for (int b = 0; b < 64; b++) {
					if ((currLong & (1L << b)) != 0) {
						toRtn.set((i * 64) + b);
					}
				}
			}
			return toRtn;
		} else
			return BitSet.valueOf(byteBuffer);
	}

	/**
	 * Stops both pools from taking new work and waits up to 200 ms for each; running loaders are
	 * not interrupted, and a failed wait is ignored.
	 */
	public void shutdownExecutors() {
		remoteExecutor.shutdown();
		localExecutor.shutdown();
		try {
			remoteExecutor.awaitTermination(200, TimeUnit.MILLISECONDS);
			localExecutor.awaitTermination(200, TimeUnit.MILLISECONDS);
		} catch (Exception e) {}
	}

	/**
	 * The name part of a record; the timestamp bytes 248 to 255 are left out.
	 */
	final byte[] nameBytes = new byte[248];
	ByteBuffer nameBuffer;
	BitSet entryBits;
	RecordIndex index;
	boolean localMode;
	String basePath, innerPath, filterText;
	int matchCount;
	/**
	 * The last result of nthSetBit: cachedBit is the record of set bit number cachedIndex.
	 */
	int cachedIndex, cachedBit;

	/**
	 * Filled by PfScene.findBitSet; fillRow reads counts[1].
	 */
	int[] counts = new int[2];

	/**
	 * Resets the state, picks a path, index file and sort mode from the filter, builds or reopens
	 * the index, then marks the matches. It returns the row count: the match count plus one for a
	 * parent row, unless there are no matches.
	 */
	public synchronized int openPath(String path, FileFilter filter,
			String query, int sortMode, String selectedFile, ListFragment page) {
		this.page = page;
		matchCount = -1;
		nameBuffer = null;
		entryBits = null;
		this.basePath = path;
		if (index != null)
			index.close();
		index = null;
		// A blank query becomes null, so no filter applies.
		if (query != null && query.trim().length() <= 0)
			query = null;
		// Indexes of ".zip" are taken on the path as given, before the filter branches below
		// change it.
		int pathZipIndex = path != null ? path.lastIndexOf(".zip") : -1;
		if (selectedFile != null) {
			if (selectedFile.trim().length() == 0)
				selectedFile = null;
		}
		// Name search sorts with mode 2 and falls back to the root "/" when the path has no slash.
		if (filter == WallpaperHelper.nameSearchFilter) {
			sortMode = 2;
			if (path == null || path.indexOf('/') < 0) {
				path = "/";
			}
		} else if (filter == WallpaperHelper.listingFilter) {
			if (pathZipIndex >= 0) {
				sortMode = 2;
			} else {
				path = null;
			}
		} else if (filter == WallpaperHelper.sceneFilter) {
			// Scenes ignore any zip in the path and always list the recent-files directory with
			// sort mode 0.
			pathZipIndex = -1;
			path = WallpaperHelper.recentFile.getAbsolutePath();
			sortMode = 0;
		} else if (filter == WallpaperHelper.modelFilter && path == null) {
			path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}
		// No parent row for scenes, a null path or the root.
		if (filter == WallpaperHelper.sceneFilter || path == null
				|| path.equalsIgnoreCase("/"))
			hasParentRow = false;
		else
			hasParentRow = true;

		localMode = false;
		if (pathZipIndex >= 0) {
			// Moves past ".zip": "/x/a.zip/b/" gives index 4 + 4 = 8 and the prefix "/x/a.zip".
			pathZipIndex += 4;
			try {
				String zipPrefix = path.substring(0, pathZipIndex);
				File zipFile = LibraryDownloader.resolveFile(context, zipPrefix);
				// When the path is the zip itself, "!/" is added so that it names the zip's root.
				boolean rootingSource = path.compareTo(zipPrefix) == 0;
				if (rootingSource) {
					path += "!/";
				}
				// When the zip is missing, or is the root of an http source, a download dialog is
				// shown and index stays null, so no records match. DismissListener hides the list
				// when the dialog closes.
				if (page != null
						&& (!zipFile.exists() || (rootingSource && path.contains("http:")))) {
					LibraryDownloader.confirmDownload(context, zipPrefix,
							new DismissListener(this));
				} else {
					File indexFile = new File(WallpaperHelper.filesDir + "/zip.vdr");
					String absName = zipFile.getAbsolutePath();
					long absHash = zipFile.lastModified() + absName.hashCode();
					// The index file's modification time records the source state it was built from
					long indexStamp = Math.abs((absHash / 2000) * 2000);

					// The zip index is rebuilt only when its file is missing or its stamp no
					// longer matches the zip's time and path.
					if (!indexFile.exists() || indexStamp != indexFile.lastModified()) {
						index = new RecordIndex(indexFile, false);
						ZipInputStream zi = new ZipInputStream(
								new FileInputStream(zipFile));
						// Entries are stored as jar URLs, "jar:file:" plus the path for local
						// zips, otherwise "jar:" plus the given prefix.
						String innerPrefix = zipPrefix.startsWith("/") ? "jar:file:"
								+ zipFile.getAbsolutePath() + "!/"
								: "jar:" + zipPrefix + "!/";
						try {
							for (;;) {
								ZipEntry zipEntry = zi.getNextEntry();
								if (zipEntry == null)
									break;
								if (zipEntry.isDirectory())
									continue;
								index.addRecord(innerPrefix + zipEntry.getName(), 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Shrinks the file to the records written, maps it and sorts by mode 2;
						// the stamp is set only after that.
						index.ensureMapped(true);
						indexFile.setLastModified(indexStamp);
						zi.close();
					} else {
						if (index == null || index.file.compareTo(indexFile) != 0)
							index = new RecordIndex(indexFile, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (path != null && path.startsWith("http:/")) {
				path = path.substring(6);
			}
			try {
				if (filter == WallpaperHelper.nameSearchFilter
						|| filter == WallpaperHelper.listingFilter) {
					File baseFile = WallpaperHelper.baseDataFile;
					File indexFile = new File(WallpaperHelper.filesDir
							+ (path == null ? "/srt.vdr" : "/base.vdr"));
					long absHash = baseFile.lastModified()
							+ baseFile.getAbsolutePath().hashCode();
					// sortMode is folded in, so changing the sort order causes a rebuild. The sum
					// is rounded down toward zero to a multiple of 2000, e.g. 123456789 becomes
					// 123456000.
					long indexStamp = Math.abs(((absHash + sortMode * 2000) / 2000) * 2000);
					// Path-dependent sorts also add the path's hash, so each path gets its own
					// stamp.
					if (path != null && sortMode != 2)
						indexStamp += (path.hashCode() * 2000L);
					if (!indexFile.exists() || indexStamp != indexFile.lastModified()) {
						InputStream inputStream;
						try {
							// If the base data file cannot be read as gzip, it is deleted and the
							// data is read from baseResourceUrl. The stream is copied into the
							// index file as records.
							inputStream = new GZIPInputStream(new FileInputStream(
									baseFile));
						} catch (Exception ex) {
							baseFile.delete();
							URL baseUrl = new URL(WallpaperHelper.baseResourceUrl);
							URLConnection urlConnection = baseUrl.openConnection();
							urlConnection.connect();
							inputStream = urlConnection.getInputStream();
						}
						WallpaperHelper.copyStream(inputStream, indexFile);
						// Opened read-write so that sortBy can reorder the records in place.
						index = new RecordIndex(indexFile, true, false);
						index.sortBy(sortMode);
						indexFile.setLastModified(indexStamp);
					} else {
						if (index == null || index.file.compareTo(indexFile) != 0)
							index = new RecordIndex(indexFile, true);
					}
				} else {
					// Local directories are listed again on every call; the stamp is stored but
					// not compared here.
					localMode = true;
					File physicalDir = new File(path);
					File indexFile = new File(WallpaperHelper.filesDir + "/local.vdr");
					long absHash = physicalDir.lastModified()
							+ physicalDir.getAbsolutePath().hashCode();
					long indexStamp = Math.abs(((absHash + sortMode * 2000) / 2000) * 2000);
					File[] files = new File(path).listFiles(filter);
					if (files != null) {
						index = new RecordIndex(indexFile, false);
						int counter = 0;
						// Scene files after the first 512 listed are deleted; the rest are stored
						// with URL-decoded names and their times.
						if (filter == WallpaperHelper.sceneFilter) {
							for (File file : files) {
								counter ++;
								if (counter > 512)
									file.delete();
								else
									index.addRecord(URLDecoder.decode(file.getName(), "UTF-8"), file.lastModified());
							}
						} else {
							for (File file : files)
								index.addFile(file);
						}
						index.sortBy(sortMode);
						indexFile.setLastModified(indexStamp);
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
			// Scenes then get a null basePath, so getFullPathAt returns null for them.
			if (filter == WallpaperHelper.sceneFilter)
				path = null;
		}
		if (index != null)
			nameBuffer = index.mapped;
		this.basePath = path;
		// innerPath is the part from "!/" on, e.g. "/x/a.zip!/b/" gives "!/b/", and getShowName
		// uses it for the names.
		innerPath = basePath;
		filterText = query == null ? null : query.toLowerCase(Locale.getDefault());
		if (basePath != null) {
			int bangIndex = basePath.indexOf("!/");
			if (bangIndex > 0)
				innerPath = basePath.substring(bangIndex);
		}
		// One mask bit per record, rounded up to whole bytes, e.g. 20 records need 3 bytes.
		int recordCount = (nameBuffer == null) ? 0 : (nameBuffer.capacity() / 256);
		ByteBuffer matchMask = ByteBuffer.allocateDirect((recordCount + 7) / 8);
		if (nameBuffer != null)
			matchCount = PfScene.findBitSet(nameBuffer, nameBuffer.capacity(), 256, matchMask, innerPath,
					filterText, selectedFile, counts);
		entryBits = toBitSet(matchMask);
		// Resets the nthSetBit cache to the first match, since the old one belongs to the previous
		// mask.
		cachedIndex = 0;
		if (nameBuffer != null)
			cachedBit = entryBits.nextSetBit(cachedIndex);
		return hasParentRow && matchCount != 0 ? matchCount + 1 : matchCount;
	}

	/**
	 * Matches only, without the parent row.
	 */
	public int countEntries() {
		return entryBits == null ? 0 : entryBits.cardinality();
	}

	/**
	 * Returns the path a row leads to: the parent of basePath for the "[..]" row, basePath plus
	 * the name for folders and zips, and null for plain files.
	 */
	public String getFullPathAt(int pos) {

		if (pos == 0 && hasParentRow) {
			if (basePath == null)
				return null;
			if (basePath.length() == 0)
				return "/";
			// Drops the trailing slash and cuts after the new last slash, e.g. "/a/b/" gives
			// "/a/".
			String trimmedPath = basePath.substring(0, basePath.length() - 1);
			int lastSlash = trimmedPath.lastIndexOf('/');
			if (lastSlash < 0)
				return "/";
			else {
				lastSlash++;
				return trimmedPath.substring(0, lastSlash);
			}
		}
		int properPos = hasParentRow ? pos - 1 : pos;
		int indexInSet = -1;

		if (entryBits != null)
			indexInSet = nthSetBit(properPos);
		if (indexInSet >= 0) {
			nameBuffer.position(0);
			String entryName = PfScene.getShowName(nameBuffer, indexInSet,
					innerPath);
			if (entryName.endsWith("/") || entryName.endsWith(".zip")) {
				return basePath + entryName;
			}
			
		}
		return null;
	}

	/**
	 * Returns the record of the desiredIndex-th set bit, counted from zero, or -1 if the lookup
	 * throws. A forward request walks on from the cached bit, e.g. from cache 5 to request 7 it
	 * takes two nextSetBit steps. A backward request starts again from bit 0.
	 */
	int nthSetBit(final int desiredIndex) {
		try {
			int base;
			int offset;
			if (cachedIndex <= desiredIndex) {
				base = cachedIndex;
				offset = cachedBit;
			} else {
				base = 0;
				offset = entryBits.nextSetBit(0);
			}
			while (base < desiredIndex) {
				base++;
				offset = entryBits.nextSetBit(offset + 1);
			}
			cachedIndex = desiredIndex;
			cachedBit = offset;
			return offset;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Records in the mapped index, matched or not.
	 */
	public int countRecords() {
		return nameBuffer == null ? 0 : (nameBuffer.capacity() / 256);
	}

	@Override
	public int getCount() {
		// Same row count as openPath returns, read from the mask: the matches plus one for a
		// parent row.
		int base = hasParentRow ? 1 : 0;
		return entryBits == null ? base : base + entryBits.cardinality();
	}

	@Override
	public Object getItem(int position) {
		if (hasParentRow && position == 0)
			return "";
		int properPos = hasParentRow ? position - 1 : position;
		int positionSet = -1;

		if (entryBits != null)
			positionSet = nthSetBit(properPos);
		if (positionSet < 0)
			return null;
		nameBuffer.position(positionSet * 256);
		nameBuffer.get(nameBytes);
		try {
			return new String(nameBytes,
					"US-ASCII").trim();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View reuseView, final ViewGroup parent) {
		return fillRow(position, reuseView, parent, 0);
	}

	/**
	 * DismissListener calls this when the download dialog closes, so the list hides before it
	 * posts the page.
	 */
	@Override
	public void run() {
		// Does nothing until openPath has stored a page.
		if (page != null)
			page.setListShown(false);
	}
}
