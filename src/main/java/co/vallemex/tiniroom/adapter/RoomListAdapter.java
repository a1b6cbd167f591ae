/*
 * Supplies Room rows for a list view, creating a ViewRoom or reusing a recycled one and filling it
 * from a list held by reference.
 */
package co.vallemex.tiniroom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.vallemex.library.singleton.StResol;
import co.vallemex.tiniroom.object.Room;
import co.vallemex.tiniroom.view.ViewRoom;

import java.util.List;

public class RoomListAdapter extends BaseAdapter {
    private List<Room> data;
    private StResol mSr;

    public RoomListAdapter(List<Room> data, Context cx) {
        this.data = data;
        mSr = StResol.getInstance(cx);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Room getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewRoom view;
        if (convertView == null) {
            view = new ViewRoom(parent.getContext());
        } else {
            view = (ViewRoom) convertView;
        }
        // When the list has shrunk below position, a reused row keeps showing its previous room.
        if (data.size() > position) {
            Room room = data.get(position);
            view.setData(room);
        }

        return view;
    }

}
