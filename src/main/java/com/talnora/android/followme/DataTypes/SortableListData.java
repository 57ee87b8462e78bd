/*
 * Base for list entries that sort by the locale collation of sortText, use name as a tie-breaker,
 * and group under the first letter of sortText.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

public abstract class  SortableListData  implements Comparable<SortableListData>
{
	protected final Collator  collator = ListUtils.getCollator();
	public CollationKey    key;
	private Context ctx;
	
	public String  sortText;
	public String  name;
	
	public SortableListData(Context ctx)
	{
		this.ctx = ctx;
	}
	
	public String  getSection()
	{
		// Upper-cased first character of sortText, or an empty section when sortText is null or
		// empty.
		return ((sortText != null) && (sortText.length() > 0))
			   ? sortText.substring(0, 1).toUpperCase()
			   : "";
	}
	
	@Override
	public int compareTo(SortableListData another)
	{		
		// Collation keys are built lazily and stored on both objects, so compareTo also changes
		// another.
		if (key == null)
			key = collator.getCollationKey(this.sortText);
		
		if (another.key == null)
			another.key = collator.getCollationKey(another.sortText);
		
		if (key.equals(another.key)) {
			// Equal keys fall back to String.compareTo on names, with a null name placed before
			// any non-null one.
			if ((name != null) && (another.name != null))
				return name.compareTo(another.name);
			else if ((name == null) && (another.name != null))
				return -1;
			else if ((another.name == null) && (name != null))
				return 1;
			else
				return 0;
		} else {
			int  result = key.compareTo(another.key);
			return result;
		}
	}
}
