/*
 * Presents a list of SingleChoiceEntity items read from arguments as a panel that slides up over a
 * fading background, with a pick mark drawn in the row layout. Choosing an item sends it to the
 * inherited actionListener under the key item with TAG, then starts the exit animation. The
 * background, the cancel button and, unless backDismissDisabled is set, the back key also start
 * that animation. hideWithAnimation owns closing: the dialog is dismissed only when the slide-down
 * animation ends.
 */
package com.evtelio.bike.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.pojo.SingleChoiceEntity;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class GenderChoiceDialog extends BaseDialogFragment implements
		OnClickListener {

	/**
	 * Same string as SingleChoiceDialog's TAG, so a listener cannot tell the two dialogs apart by
	 * tag alone.
	 */
	public static final String TAG = "SingleChoiceFragmentDialog";

	private GenderChoiceAdapter adapter;
	private List<SingleChoiceEntity> items;
	private ListView listView;
	private Button cancelButton;
	private View rootLayout;
	private View bgView;
	/**
	 * Gates the first-row styling and the pick mark in getView; it stays false when fewer than two
	 * items are given.
	 */
	private boolean isMale = false;
	private int gender; // 当前dialog保存的对应gender的选中状态
	/**
	 * Assigned only when getView inflates a new row, so it holds the image view of the most
	 * recently inflated row.
	 */
	private ImageView pickImage;

	public static GenderChoiceDialog newInstance() {
		return new GenderChoiceDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		View infateOrigin = inflater.inflate(R.layout.dialog_single_choice_2,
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
			// Unchecked cast of the serialized list. The adapter and item listener are set only
			// for a non-empty list, so adapter is never null when an item click arrives.
			items = (List<SingleChoiceEntity>) arguments
					.getSerializable("list");
			if (items != null && items.size() > 0) {
				adapter = new GenderChoiceAdapter(getActivity(), items);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(itemClickListener);
			}
			// isMale is set only when there is a second item and its name equals one of these
			// three literals.
			if (items != null && items.size() > 1 && (items.get(1).getName().equals("男") || items.get(1).getName().equals("male") || items.get(1).getName().equals("남"))) {
				isMale = true;
			}
			// Without a gender argument the field keeps 0, which getView treats as the black pick
			// mark.
			if (arguments.getSerializable("gender") != null) {
				gender = (Integer) arguments.getSerializable("gender");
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
			// With no actionListener the click is ignored and the dialog stays open.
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

	private class GenderChoiceAdapter extends BaseAdapter {
		/**
		 * The constructor replaces this initial list with its argument, so the adapter reads the
		 * same list object as the dialog's items field.
		 */
		List<SingleChoiceEntity> items = new ArrayList<SingleChoiceEntity>();
		private Context context;

		public GenderChoiceAdapter(Context context,
				List<SingleChoiceEntity> items) {
			this.context = context;
			this.items = items;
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
		 * Shared across getView calls; each call either creates a holder for a new row or takes
		 * the one tagged on the recycled view.
		 */
		ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SingleChoiceEntity entity = items.get(position);
			if (entity != null) {
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_single_choice_listview_2, null);
					pickImage = (ImageView) convertView.findViewById(R.id.iv_pick);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.tv_item_postion);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.nameText.setText(entity.getName());
				
			}
			// Example: with isMale set and gender 1, row 0 gets the border background and black
			// text, and the pick image turns white. Gender values other than 0 and 1 leave the
			// image as it was.
			if (isMale) {
				if (position == 0) {
					holder.nameText.setBackgroundResource(R.drawable.btn_cir_border);
					holder.nameText.setTextColor(Color.BLACK);
				}
				switch (gender) {// select pick
				case 0:
					pickImage.setVisibility(View.INVISIBLE);
					pickImage.setImageResource(R.drawable.btn_pick_black);
					pickImage.setVisibility(View.VISIBLE);
					break;
				case 1:
					pickImage.setVisibility(View.INVISIBLE);
					pickImage.setImageResource(R.drawable.btn_pick_white);
					pickImage.setVisibility(View.VISIBLE);
					break;
				}
			}
			return convertView;
		}

		class ViewHolder {
			public TextView nameText;
		}
	}

	public void hideWithAnimation() {
		// Returns without effect when called before onCreateView has set rootLayout.
		if (rootLayout != null) {
			Animation loadAnimation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.single_choce_dialog_vertical_down_out);
			loadAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Swaps in a listener that returns false, so during the exit animation the
					// back key no longer reaches hideWithAnimation and falls to the dialog's
					// default handling.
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
					dismiss();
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
		// A transparent window background lets the inflated layout's own views show instead of the
		// default dialog frame.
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
						// Returning true consumes the back key, so the dialog is not cancelled at
						// once and closes through the exit animation instead.
						return true;
					}
					return false;
				}
			});
		}
		return dialog;
	}
}
