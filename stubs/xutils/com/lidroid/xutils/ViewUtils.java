/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only what this app calls.
 * It sets @ViewInject fields to the views of their ids and binds @OnClick methods to the clicks
 * of theirs; an id that the layout does not hold is skipped.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				View view = inject == null ? null : root.findViewById(inject.value());
				if (view != null) {
					try {
						field.setAccessible(true);
						field.set(handler, view);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View view = root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(new ClickHandler(handler, method));
					}
				}
			}
		}
	}

	private static class ClickHandler implements View.OnClickListener {
		private final Object handler;
		private final Method method;

		ClickHandler(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(handler, v);
			} catch (java.lang.reflect.InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
