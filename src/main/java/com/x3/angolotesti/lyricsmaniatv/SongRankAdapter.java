/*
 * List adapter that shows songs as ranked rows with optional fast-scroll letter sections. In local
 * mode the constructor maps each first letter to its first row and keeps the letters sorted; the
 * SectionIndexer methods translate between the two. getView reuses rows through SongHolder and
 * alternates two background drawables. It shows topRank in local mode or the row position
 * otherwise.
 */
package com.x3.angolotesti.lyricsmaniatv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.x3.angolotesti.R;
import com.x3.angolotesti.entity.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class SongRankAdapter extends ArrayAdapter<Song> implements SectionIndexer {
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private LayoutInflater mInflater;
	private ArrayList<Song> results = new ArrayList<Song>();
	private int idViewGroupResult;
	private boolean local;

	public SongRankAdapter(final Context context, final int idViewGroupResult, final ArrayList<Song> songs,
			boolean local) {
		super(context, idViewGroupResult, songs);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.idViewGroupResult = idViewGroupResult;
		// The adapter keeps the caller's list object itself, so getItem and getCount follow later
		// changes to that list.
		results = songs;
		this.local = local;
		if (local) {
			// Each uppercase first letter maps to the index of the first song starting with it,
			// and empty titles are skipped. For example, titles "beta", "Alpha", "apple" give B→0
			// and A→1.
			alphaIndexer = new HashMap<String, Integer>();

			for (int i = 0; i < songs.size(); i++) {
				if (songs.get(i).titolo.length() != 0) {

					String ch = songs.get(i).titolo.substring(0, 1);
					ch = ch.toUpperCase();

					if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, i);
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sorting puts the letters in order, here ["A","B"], so a section number is an index
			// into this array.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];

			for (int i = 0; i < sectionList.size(); i++)
				sections[i] = sectionList.get(i);
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		SongHolder holder = null;

		if (convertView == null) {
			holder = new SongHolder();
			final View rowView = mInflater.inflate(this.idViewGroupResult, null);
			holder.main = (LinearLayout) rowView.findViewById(R.id.linearLayout1);
			holder.nomeSong = (TextView) rowView.findViewById(R.id.song_title_cell);
			holder.rankSong = (TextView) rowView.findViewById(R.id.song_rank);
			holder.options = (LinearLayout) rowView.findViewById(R.id.options);
			holder.option1 = (ImageButton) rowView.findViewById(R.id.option1);
			holder.option2 = (ImageButton) rowView.findViewById(R.id.option2);

			rowView.setTag(holder);

			convertView = rowView;
		} else
			holder = (SongHolder) convertView.getTag();

		// The background is set on every call because a recycled view still carries the previous
		// row's background.
		if ((position % 2) == 0)
			convertView.setBackground(getContext().getResources().getDrawable(R.drawable.background_album));
		else
			convertView.setBackground(getContext().getResources().getDrawable(R.drawable.background_album_row));

		holder.nomeSong.setText(results.get(position).titolo);
		if (local) {
			// A topRank of 0 shows "-", and 3 shows "3.". Outside local mode, position 0 shows
			// "1.".
			if (results.get(position).topRank == 0)
				holder.rankSong.setText("-");
			else
				holder.rankSong.setText(Integer.toString(results.get(position).topRank) + ".");
			setOptionIcon(holder, position);
		} else
			holder.rankSong.setText(Integer.toString(position + 1) + ".");

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Testing local first keeps sections, which is null outside local mode, from being read.
		// Sections past the end give row 0.
		if (!local || section >= sections.length)
			return 0;

		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (local) {
			// An empty title makes substring throw, which is caught here. That case and a letter
			// matching no section both fall through to section 1.
			try {
				String ch = results.get(position).titolo.substring(0, 1);
				ch = ch.toUpperCase();

				for (int i = 0; i < sections.length; i++)
					if (ch.equals(sections[i]))
						return i;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 1;
		}

		return 1;
	}

	@Override
	public Object[] getSections() {
		if (local)
			return sections;
		return null;
	}

	@Override
	public Song getItem(final int position) {
		return results.get(position);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
	
	/**
	 * This empty hook is called from getView only in local mode. A subclass can override it to set
	 * up the option buttons.
	 */
	public void setOptionIcon(SongHolder holder, int position) {};

	public class SongHolder {
		LinearLayout main;
		TextView nomeSong;
		TextView rankSong;
		LinearLayout options;
		ImageButton option1, option2;
	}
}
