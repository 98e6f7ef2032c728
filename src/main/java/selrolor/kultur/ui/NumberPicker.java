package selrolor.kultur.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import selrolor.kultur.thisted.R;

/**
 * Picks a whole number within a range, with a + and a - button around a text field, and an
 * "all" CheckBox below. The CheckBox is left to the caller, and disabling the picker leaves it
 * usable.
 */
public class NumberPicker extends LinearLayout {

	public CheckBox mCheckbox;

	private final Button mIncrement;
	private final Button mDecrement;
	private final EditText mText;

	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		mIncrement = (Button) findViewById(R.id.increment);
		mText = (EditText) findViewById(R.id.timepicker_input);
		mDecrement = (Button) findViewById(R.id.decrement);
		mCheckbox = (CheckBox) findViewById(R.id.checkbox_all);

		mIncrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() + 1);
			}
		});
		mDecrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(getCurrent() - 1);
			}
		});
		updateText();
	}

	/**
	 * Sets the lowest and highest value; the current value is moved into the range.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		setCurrent(mCurrent);
	}

	/**
	 * Sets the value, held within the range.
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateText();
	}

	/**
	 * Returns the value, taking in what was typed. Text that is not a number is replaced by the
	 * last value.
	 */
	public int getCurrent() {
		try {
			setCurrent(Integer.parseInt(mText.getText().toString().trim()));
		} catch (NumberFormatException e) {
			updateText();
		}
		return mCurrent;
	}

	/**
	 * Enables or disables the buttons and the text field, but not the CheckBox.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIncrement.setEnabled(enabled);
		mDecrement.setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	private void updateText() {
		mText.setText(String.valueOf(mCurrent));
	}
}
