/*
 * Backs a two-level expandable list from four parallel lists: group titles, group ids, one list of
 * child titles per group, and one list of child ids per group. The indexes must line up:
 * groupIdList.get(i) belongs to groupList.get(i), and itemIdList.get(i).get(j) belongs to
 * itemList.get(i).get(j). Ids are stored as strings and parsed when needed, so each one must be a
 * decimal number. Group and child rows reuse recycled views, keeping their looked-up subviews in a
 * holder stored in the view tag.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;

import java.util.List;

public class ChoiceGradeAdapter extends BaseExpandableListAdapter {
	private List<String> groupList;
	private List<String> groupIdList;
	/**
	 * One inner list per group, in the same order as groupList, so getChildrenCount needs itemList
	 * to have at least as many entries as there are groups.
	 */
	private List<List<String>> itemList;
	private List<List<String>> itemIdList;
	private LayoutInflater inflater;

	/**
	 * Only the list references are kept, so later edits the caller makes to these lists show on
	 * the next redraw.
	 */
	public ChoiceGradeAdapter(Activity activity, List<String> groupList,
			List<String> groupIdList, List<List<String>> itemList,
			List<List<String>> itemIdList) {
		this.inflater = LayoutInflater.from(activity);
		this.groupList = groupList;
		this.groupIdList = groupIdList;
		this.itemList = itemList;
		this.itemIdList = itemIdList;

	}

	public int getGroupCount() {

		return groupList.size();

	}

	public int getChildrenCount(int groupPosition) {
		return itemList.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);

	}

	public Object getChild(int groupPosition, int childPosition) {
		return itemList.get(groupPosition).get(childPosition);
	}

	/**
	 * Parses the stored string, so "12" gives 12 and a non-numeric id throws
	 * NumberFormatException.
	 */
	public long getGroupId(int groupPosition) {
		return Long.valueOf(groupIdList.get(groupPosition));
	}

	public long getChildId(int groupPosition, int childPosition) {
		return Long.valueOf(itemIdList.get(groupPosition).get(childPosition));
	}

	/**
	 * Returning true tells the list that an id keeps naming the same entry when the data changes,
	 * so the id lists must not reuse one id for a different entry.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ChoiceGradeGroupHolder groupHolder;
		// A new row is inflated only when none is recycled, and its subviews are found once and
		// cached in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grade_expendlist_group,
					null);
			groupHolder = new ChoiceGradeGroupHolder();
			groupHolder.groupTitle = (TextView) convertView
					.findViewById(R.id.grade_group_title);
			groupHolder.groupIsCheck = (ImageView) convertView
					.findViewById(R.id.grade_group_img);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (ChoiceGradeGroupHolder) convertView.getTag();
		}

		// One of the two backgrounds is set on every call, so a recycled row never keeps the icon
		// from its earlier expansion state.
		if (isExpanded) {

			groupHolder.groupIsCheck.setBackgroundResource(R.drawable.open);

		} else {

			groupHolder.groupIsCheck.setBackgroundResource(R.drawable.close);

		}

		groupHolder.groupTitle.setText(groupList.get(groupPosition));
		// The title view's id becomes the group id, so "7" gives id 7; this parses as an int,
		// while getGroupId accepts any long.
		groupHolder.groupTitle.setId(Integer
				.valueOf(groupIdList.get(groupPosition)));
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChoiceGradeItemHolder itemHolder ;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grade_expendlist_item, null);
			itemHolder = new ChoiceGradeItemHolder();
			itemHolder.chlidTitle = (TextView) convertView
					.findViewById(R.id.grade_child_title);
			
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ChoiceGradeItemHolder) convertView.getTag();
		}
		itemHolder.chlidTitle.setText(itemList.get(groupPosition).get(
				childPosition));
		// Same as for groups: the child title's view id is its numeric child id.
		itemHolder.chlidTitle.setId(Integer.parseInt(itemIdList.get(
				groupPosition).get(childPosition)));

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
