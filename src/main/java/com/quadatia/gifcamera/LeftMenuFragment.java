package com.quadatia.gifcamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The list of effects: position 0 is no effect, then FilterApplier's filters in its order. A pick
 * marks its row and tells the listener.
 */
public class LeftMenuFragment extends Fragment {

	public interface Listener {
		void setEffect(int position);

		void selectPreEffect(String name);
	}

	private Listener _listener;
	private int _selection;
	private ListView _list;

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * Marks a row; before the view exists the row is marked when it is made.
	 */
	public void setSelection(int position) {
		_selection = position;
		if (_list != null) {
			_list.setItemChecked(position, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FilterApplier filters = new FilterApplier();
		String[] names = new String[filters.getFilterCount() + 1];
		names[0] = "No effect";
		for (int i = 1; i < names.length; i++) {
			names[i] = filters.getFilterName(i - 1);
		}
		_list = new ListView(getActivity());
		_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_list.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, names));
		_list.setItemChecked(_selection, true);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelection(position);
				if (_listener != null) {
					_listener.setEffect(position);
				}
			}
		});
		return _list;
	}
}
