/*
 * Shows each contact of a caller-supplied list as a row with its name, its number in parentheses
 * and a remove icon, with rows coloured alternately. The same list object goes to ArrayAdapter and
 * into _contacts, so a removal in the row click handler also changes the caller's list. A remove
 * click runs the action from setDeleteAction first and only then drops the contact and refreshes
 * the view; with no action set, clicks do nothing.
 */
package com.pridenix.AA_Rescue;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenix.AA_Rescue.Pojo.ContactObject;
import com.pridenix.android.mad.ICommand;

import java.util.List;

public class SettingsContactsAdapter extends ArrayAdapter<ContactObject>{
	
	private final Context _context;
	private final List<ContactObject> _contacts;
	/**
	 * Null until setDeleteAction is called.
	 */
	private ICommand<Void, ContactObject> removeAction;
	
	public void setDeleteAction(ICommand<Void, ContactObject> deleteAction)
	{
		removeAction = deleteAction;
	}
	
	public SettingsContactsAdapter(Context context, int resource, int textViewResourceId, List<ContactObject> objects) {
		super(context, resource, textViewResourceId, objects);
		_context = context;
		_contacts = objects;
	}
	
	@Override
	public int getCount()
	{
		return _contacts.size();
	}
	
	@Override
	public ContactObject getItem(int index)
	{
		return _contacts.get(index);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on every call, and convertView is never reused.
		View rowView = inflater.inflate(R.layout.contact_item, parent, false);
		
		TextView name = (TextView) rowView.findViewById(R.id.txt_contactitem_contactname);
		name.setText(_contacts.get(position).getName());
		
		TextView number = (TextView) rowView.findViewById(R.id.txt_contactitem_contactnumber);
		number.setText("(" + _contacts.get(position).getNumber() + ")");
		
		ImageView delete = (ImageView) rowView.findViewById(R.id.iv_contactitem_remove);
		// The tag carries the contact, so the click handler acts on the object this row shows.
		delete.setTag(_contacts.get(position));
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("REMOVE", "Remove clicked");
				if(removeAction != null)
				{
					try
					{
						ContactObject contact = (ContactObject)view.getTag();
						Log.d("REMOVE", "Remove: " + contact.getName() + "("+ contact.getNumber() +")");
						// If the action throws, the exception is swallowed and the contact stays
						// in the list, because removal only happens after execute returns.
						removeAction.execute(contact);
						_contacts.remove(contact);
						notifyDataSetChanged();
					}
					catch(Exception ex)
					{
						
					}
				}
			}
		});
		
		// Alternate row colours
		if(position%2 == 0)
		{
			// Even positions get the lighter colour: rows 0 and 2 are aa_yellow, and row 1 is
			// aa_darker_yellow.
			rowView.setBackgroundColor(_context.getResources().getColor(R.color.aa_yellow));
		}
		else
			rowView.setBackgroundColor(_context.getResources().getColor(R.color.aa_darker_yellow));
		return rowView;
	}
}
