/*
 * Shows a list of Notice objects as an expandable list. Each notice is a group whose header shows
 * its title, and its single child shows its message rendered from HTML. Group and child views are
 * reused through convertView and filled again on every call. A group and its only child both
 * resolve to the same Notice in the list.
 */
package app.ui.adapters;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.config.Notice;

import com.w38s.R;

import java.util.ArrayList;

public class ExpandableHtmlAdapter extends BaseExpandableListAdapter {

    private final ArrayList groups;

    public ExpandableHtmlAdapter(ArrayList groups) {
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(
            int groupPosition,
            int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent
    ) {
        // A new view is inflated only when there is none to reuse. It is inflated without a root,
        // so the layout attributes of the XML root are not applied.
        if (convertView == null) {
            convertView =
                    View.inflate(
                            parent.getContext(),
                            R.layout.html_item,
                            null
                    );
        }
        // From API 24 the two-argument fromHtml with FROM_HTML_MODE_COMPACT is used, which
        // separates block elements with single line breaks. Older releases have only the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) convertView.findViewById(
                    R.id.textView
            )).setText(
                    Html.fromHtml(
                            ((Notice) this.groups.get(
                                    groupPosition
                            ))
                                    .getMessage(),
                            Html.FROM_HTML_MODE_COMPACT
                    )
            );
            return convertView;
        }
        ((TextView) convertView.findViewById(
                R.id.textView
        )).setText(
                Html.fromHtml(
                        ((Notice) this.groups.get(
                                groupPosition
                        ))
                                .getMessage()
                )
        );
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at 1, so every group expands to show exactly its message.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. hasStableIds returns false, which tells the list they can
        // change whenever the list's contents change.
        return groupPosition;
    }

    @Override
    public View getGroupView(
            int groupPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent
    ) {
        if (convertView == null) {
            convertView =
                    View.inflate(
                            parent.getContext(),
                            R.layout.html_group_item,
                            null
                    );
        }
        ((TextView) convertView.findViewById(
                R.id.groupText
        )).setText(
                ((Notice) this.groups.get(
                        groupPosition
                )).getTitle()
        );
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
