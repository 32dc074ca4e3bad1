/*
 * Shows a list of SingleChoiceEntity items from arguments as a panel sliding up over a fading
 * background, with an optional cancel button text. Rows are colored by selection: when any item is
 * marked selected, selected rows are black and the rest gray. Tapping a row sends the entity to
 * the inherited actionListener under the key item with TAG, then starts the exit animation. The
 * background, the cancel button and, unless backDismissDisabled is set, the back key also start
 * that animation, and the dialog is dismissed after it ends.
 */
package com.evtelio.bike.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.pojo.SingleChoiceEntity;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SingleChoiceDialog extends BaseDialogFragment implements
		OnClickListener {

	/**
	 * Same string as GenderChoiceDialog.TAG, so a listener receiving both cannot tell them apart
	 * by tag alone.
	 */
	public static final String TAG = "SingleChoiceFragmentDialog";

	private SingleChoiceAdapter adapter;
	private List<SingleChoiceEntity> items;
	private ListView listView;
	private Button cancelButton;
	private View rootLayout;
	private View bgView;

	public static SingleChoiceDialog newInstance() {
		return new SingleChoiceDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		View infateOrigin = inflater.inflate(R.layout.dialog_single_choice,
				container, false);
		bgView = infateOrigin.findViewById(R.id.v_click);
		bgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideWithAnimation();
			}
		});
		listView = (ListView) infateOrigin.findViewById(R.id.delivery_lv);
		cancelButton = (Button) infateOrigin.findViewById(R.id.btn_cencel);
		cancelButton.setOnClickListener(this);
		rootLayout = infateOrigin.findViewById(R.id.layout_root);
		if (arguments != null) {
			// Unchecked cast of the serialized list. The adapter and item listener exist only for
			// a non-empty list, so onItemClick never sees a null adapter.
			items = (List<SingleChoiceEntity>) arguments
					.getSerializable("list");
			if (items != null && items.size() > 0) {
				adapter = new SingleChoiceAdapter(getActivity(), items);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(itemClickListener);
			}
			// The argument under key btn_cencel replaces the cancel button text only when
			// non-empty; otherwise the layout's text stays.
			String name = arguments.getString("btn_cencel");
			if (!TextUtils.isEmpty(name)) {
				cancelButton.setText(name);
			}
		}

		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.single_choce_dialog_vertical_up_in));
		bgView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.single_choce_dialog_bg_show));
		return infateOrigin;
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SingleChoiceEntity entity = adapter.getEntity(position);
			// Without an actionListener the tap is ignored and the dialog stays open.
			if (entity != null && actionListener != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("item", entity);
				actionListener.onAction(bundle, TAG);
				hideWithAnimation();
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cencel:
			hideWithAnimation();
		}
	}

	private class SingleChoiceAdapter extends BaseAdapter {
		List<SingleChoiceEntity> items = new ArrayList<SingleChoiceEntity>();
		private Context context;
		/**
		 * Computed once in the constructor, so later changes to an entity's selection are not
		 * reflected in row colors.
		 */
		private boolean hasSelected;

		public SingleChoiceAdapter(Context context,
				List<SingleChoiceEntity> items) {
			this.context = context;
			this.items = items;
			// Scans every item, so one selected entry anywhere switches the adapter to selection
			// coloring.
			Iterator<SingleChoiceEntity> iterator = items.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().isSelect()) {
					hasSelected = true;
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntity(position);
		}

		public SingleChoiceEntity getEntity(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shared across getView calls; it is set from a new row or from the tag of a recycled row
		 * before use.
		 */
		ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SingleChoiceEntity entity = items.get(position);
			if (entity != null) {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_single_choice_listview, null);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.tv_item_postion);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.nameText.setText(entity.getName());
				// Example: for items A, B and C with only B selected, B is black and A and C are
				// gray; with none selected, all three are black.
				if (hasSelected) {
					if (entity.isSelect()) {
						holder.nameText.setTextColor(getResources().getColor(
								R.color.text_color_black));
					} else {
						holder.nameText.setTextColor(getResources().getColor(
								R.color.text_color_gray));
					}
				} else {
					holder.nameText.setTextColor(getResources().getColor(
							R.color.text_color_black));
				}
			}
			return convertView;
		}

		class ViewHolder {
			public TextView nameText;
		}
	}

	public void hideWithAnimation() {
		// Has no effect before onCreateView assigns rootLayout.
		if (rootLayout != null) {
			Animation loadAnimation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.single_choce_dialog_vertical_down_out);
			loadAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Back presses during the exit animation reach a listener returning false, so
					// they fall to the dialog's default handling rather than starting the hide
					// again.
					getDialog().setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return false;
						}
					});

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Dismissal is posted to the view's queue, so it runs after the animation
					// callback returns instead of inside it, and it calls the superclass dismiss
					// directly.
					rootLayout.post(new Runnable() {
						@Override
						public void run() {
							SingleChoiceDialog.super.dismiss();
						}
					});
				}
			});
			rootLayout.setVisibility(View.GONE);
			rootLayout.startAnimation(loadAnimation);
			bgView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.single_choce_dialog_bg_hide));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A transparent window background lets the layout's own views show in place of the default
		// dialog frame.
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		if (!backDismissDisabled) {
			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						hideWithAnimation();
						// True consumes the back key, so the dialog does not cancel at once but
						// closes through the exit animation.
						return true;
					}
					return false;
				}
			});
		}
		return dialog;
	}
}
