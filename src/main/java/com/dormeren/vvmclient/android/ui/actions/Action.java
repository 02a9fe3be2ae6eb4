package com.dormeren.vvmclient.android.ui.actions;

/**
 * An action listed in res/xml/actions_setup.xml: its android:id and its group there.
 */
public abstract class Action {
	private int mId;
	private int mGroup;

	public int getId() {
		return mId;
	}

	public int getGroup() {
		return mGroup;
	}

	/** A fresh action of the same class, id and group. */
	public Action copy() {
		return create(getClass().getName(), mId, mGroup);
	}

	static Action create(String className, int id, int group) {
		try {
			Action action = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
			action.mId = id;
			action.mGroup = group;
			return action;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot instantiate action " + className, e);
		}
	}
}
