/*
 * Feeds a drop-down of the scene's group hierarchy. getCount and getItemIndex decide which groups
 * are visible under the current selection, and buildView fills one reusable row per visible group
 * with an indent, an icon, a part-count label and the group name. setSelection stores the selected
 * group, highlight and index range that every row reads, caches the selected group's depth and
 * asks the list to redraw. Depth, ancestry and child lookups all walk PfScene parent indices, so
 * each row build rescans the group list.
 */
package com.galvinia.pfrep;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galvinia.buf3d.ResourceIds;

/**
 * This lists the scene's groups as a tree. getView builds the closed summary row and
 * getDropDownView builds the indented tree rows.
 */
public class SceneListAdapter
  extends BaseAdapter
{
  /**
   * Shared by every row built here: each row fills the list's width and wraps its content height.
   */
  final AbsListView.LayoutParams itemParams;
  Context context;
  PfScene scene;
  int paddingVertical;
  int paddingHorizontal;
  int selectedGroup;
  int startIndex;
  int endIndex;
  RelativeLayout.LayoutParams iconParams;
  RelativeLayout.LayoutParams detailParams;
  RelativeLayout.LayoutParams titleParams;
  
  int indentStep;
  
  int highlightRow;
  /**
   * Cached depth of selectedGroup, refreshed only in setSelection; buildView compares each tree
   * row's depth with it.
   */
  int selectedDepth;
  
  public SceneListAdapter(Context context, PfScene scene) {
		this.itemParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
		this.context = context;
		this.scene = scene;
		// Pixel padding comes from density-independent sizes; at density 1.5, 8 dp rounds to 12 px
		// and 5 dp (7.5) rounds to 8 px.
		this.paddingVertical = Math.round(8.0F * this.context.getResources()
			.getDisplayMetrics().density);
		this.paddingHorizontal = Math.round(5.0F * this.context.getResources()
			.getDisplayMetrics().density);
		this.iconParams = 
	
		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.detailParams = 
		
		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.titleParams = 
		
		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The rules place the icon (id 69), then the detail label (id 70), then the title, so the
		// title sits right of the count label; buildView must give its views these same ids.
		this.detailParams.addRule(RelativeLayout.RIGHT_OF, 69);
		this.titleParams.addRule(RelativeLayout.RIGHT_OF, 70);
		this.detailParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
	
		// Indent per tree level in pixels, 15 dp scaled by screen density.
		this.indentStep = Math.round(15.0F * this.context.getResources()
			.getDisplayMetrics().density);
  }
  
  public int getDepth(int item) {
	  // Counts parent steps until the index reaches 0 or below, so group 0 has depth 0 like a
	  // root; e.g. group 5 with parent 2 whose parent is 0 gives depth 2.
	  return item <= 0 ? 0 : getDepth(this.scene.getParentIndex(item)) + 1;
  }
  
  public synchronized View buildView(int item, View reuse, ViewGroup parent, boolean closedView)
  {
	View row;
	// A recycled row must be one built by this method, since its children are found again by id
	// below.
	if (reuse != null) {
		row = reuse;
	} else {
		RelativeLayout container = new RelativeLayout(parent.getContext());
		
		container.setPadding(this.paddingHorizontal, this.paddingVertical, this.paddingHorizontal, 
		
			this.paddingVertical);
		container.setLayoutParams(this.itemParams);
		ImageView iconView = new ImageView(parent.getContext());
		TextView titleView = new TextView(parent.getContext());
		TextView detailView = new TextView(parent.getContext());
	
		detailView.setSingleLine(true);
		titleView.setSingleLine(true);
		detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
		iconView.setId(69);
		detailView.setId(70);
		titleView.setId(71);
		container.addView(iconView, this.iconParams);
		container.addView(detailView, this.detailParams);
		container.addView(titleView, this.titleParams);
		row = container;
	}
	  
	// The row position becomes a group index under the current selection before anything is filled
	// in.
	int group = getItemIndex(item);
  
	ImageView iconView = (ImageView)((RelativeLayout)row).findViewById(69);
	TextView titleView = (TextView)((RelativeLayout)row).findViewById(71);
	TextView detailView = (TextView)((RelativeLayout)row).findViewById(70);
  
	String detail;
	if (closedView)
	{
		// The closed row clears any icon and indent left from reuse and labels with the highlight
		// and range set by setSelection.
		iconView.setPadding(0, 0, 0, 0);
		iconView.setImageDrawable(null);
		detail = formatLabel(group, highlightRow, startIndex, endIndex);
		titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}
	else
	{
		int depth = getDepth(group);
		// Indent grows with depth; with a 30 px step, a depth-2 row gets 60 px of left padding
		// before its icon.
		iconView.setPadding(this.indentStep * depth, 0, 0, 0);
		if (group == this.selectedGroup)
		{
			iconView.setImageResource(android.R.drawable.radiobutton_on_background);
			detail = formatLabel(group, -1, -1, -1);
			titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}
		else
		{
			// Tree rows are labelled with the group's own full size and count, with no highlight
			// or range.
			detail = formatLabel(group, -1, -1, -1);
			
			int partStart = this.scene.getPartStart(group, 1);
			int partEnd = this.scene.getPartEnd(group, this.scene.getPartCount(group));
			
			// A group counts as in range when its parts overlap [startIndex, endIndex). For
			// example, parts 10..20 and range 15..30 overlap on 15..20.
			int highStart = Math.max(partStart, this.startIndex);
			int lowEnd = Math.min(partEnd, this.endIndex);
			if (lowEnd > highStart)
			{
				// In-range rows at or above the selected depth show a filled marker. Deeper
				// in-range rows show the more marker when a later group names them as parent, and
				// an empty marker otherwise.
				if (depth <= this.selectedDepth)
				{
					iconView.setImageResource(android.R.drawable.radiobutton_on_background);
				}
				else if (hasChildren(group))
				{
					iconView.setImageResource(ResourceIds.bufradiobutton_more);
				}
				else {
					iconView.setImageResource(android.R.drawable.radiobutton_off_background);
				}
				titleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			}
			else if (depth <= this.selectedDepth)
			{
				// Out-of-range rows use italics; those at or above the selected depth also drop
				// the icon, while deeper ones keep an empty marker.
				iconView.setImageDrawable(null);
				titleView.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			}
			else
			{
				iconView.setImageResource(android.R.drawable.radiobutton_off_background);
				titleView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
			}
		}
	}
	detailView.setText(detail);
	// A bad group index is only logged, and a reused row then keeps its old title.
	try {
		titleView.setText(this.scene.groupNames[group]);
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return row;
  }
  
  public void setSelection(int item, int highlight, int startIndex, int endIndex) {
	// Every row reads all four values, so they are set together before the depth is cached and the
	// list is told to rebuild its rows.
	this.selectedGroup = item;
	this.highlightRow = highlight;
	this.startIndex = startIndex;
	this.endIndex = endIndex;
	this.selectedDepth = getDepth(this.selectedGroup);
	
	notifyDataSetChanged();
  }
  
  public boolean isAncestor(int item, int ancestor)
  {
	  // An item counts as its own ancestor; the walk stops only at a parent index of -1, so every
	  // parent chain must end there.
	  return item != -1 && (item == ancestor || isAncestor(this.scene.getParentIndex(item), ancestor));
  }
  
  String formatLabel(int group, int highlight, int startIndex, int endIndex) {
	// Parts are numbered from 1, so the span runs from the start of part 1 to the end of the last
	// part. For example, count 3, start 10 and end 40 with no highlight gives "[{30} 3] ", and
	// highlight 2 gives "[{30} 2/3] ".
	int count = this.scene.getPartCount(group);
	int start = this.scene.getPartStart(group, 1);
	int end = this.scene.getPartEnd(group, count);
	int size = end - start;
	String label;
	if (count == 1)
	{
		// A single-part group of size 1 gets no label; otherwise a set range replaces the size,
		// e.g. range 15..30 shows "[{15}] ".
		label = size == 1 ? "" : "[{" + (startIndex >= 0 ? endIndex - startIndex : size) + "}] ";
	}
	else
	{
		if (startIndex >= 0) {
			size = endIndex - startIndex;
		}
		if (highlight < 0) {
			highlight = count;
		}
		if (highlight == count) {
			label = "[{" + size + "} " + count + "] ";
		} else
			label = "[{" + size + "} " + highlight + "/" + count + "] ";
	}
	return label;
  }
  
  public boolean hasChildren(int parent)
  {
		int pc = this.scene.groupCount;
		// Only later indices are scanned, so children must come after their parent in the group
		// list.
		for (int i = parent + 1; i < pc; i++) {
			if (this.scene.getParentIndex(i) == parent) {
				return true;
			}
		}
		return false;
  }
  
  // Maps a visible row to its group index; with -1 it returns the number of visible rows.
  public int getItemIndex(int ordinal)
  {
	// An ordinal of -1 never matches, so the loop runs to the end and returns the visible-row
	// count; an ordinal past the last row returns that count too.
	int matches = 0;
	for (int i = 0; i < this.scene.groupCount; i++)
	{
		int parent = this.scene.getParentIndex(i);
		
		// Visible rows are the top-level groups, the selected group, and the children of the
		// selected group or of any of its ancestors.
		if ((parent < 0) || (i == this.selectedGroup) || 
		
			(isAncestor(this.selectedGroup, parent)))
		{
		
			if (matches == ordinal) {
				return i;
			}
			matches++;
		}
	}
	return matches;
  }
  
  @Override
  public int getCount()
  {
	// Recomputed from the current selection on every call.
	return getItemIndex(-1); }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) { return buildView(position, convertView, parent, false); }
  
  @Override
  public Object getItem(int index) {
	return "";
  }
  
  @Override
  public long getItemId(int position) {
	// The id is the group index, not the row position.
	return getItemIndex(position);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	// The closed spinner row; drop-down rows use the indented tree form.
	return buildView(position, convertView, parent, true);
  }
}
