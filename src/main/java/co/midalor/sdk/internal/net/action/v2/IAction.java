package co.midalor.sdk.internal.net.action.v2;

import android.text.TextUtils;

import co.midalor.sdk.internal.net.action.IsRequired;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction.*;
import co.midalor.util.logger.RaveLog;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Network action sent to the server.
 * 
 * @param <Entity>
 *            type of the request entity of the action.
 */

public interface IAction<Entity> extends Externalizable {

	public enum ActionStatus {
		SUCCESS, FAIL
	}

	public static final String	OPERATION_PARAM		= "NETWORK_OPERATION_PARAM";
	public static final String	SERVER_TYPE			= "SERVER_TYPE";
	public static final int		RESULT_OK			= 1;
	public static final int		RESULT_FAIL			= -1;
	public static final String	RESULT_PARAM		= "RESULT_PARAM";
	public static final String	REQUEST_CONTROLLER_PARAM	= "REQUEST_CONTROLLER_PARAM";
	public static final String	RECEIVER_PARAM		= "RECEIVER_PARAM";
	/**
	 * This has the same string value as RESULT_STATUS_PARAM, so both constants address one entry
	 * in any keyed store.
	 */
	public static final String	HTTP_STATUS_PARAM	= "RESULT_STATUS_PARAM";
	public static final String	RESULT_STATUS_PARAM	= "RESULT_STATUS_PARAM";
	public static final String	ACTION_PARAM		= "ACTION_PARAM";
	public static final String	ERROR_PARAM			= "ERROR_PARAM";
	public static final String	TIMEOUT				= "TIMEOUT";
	public static final String	API_PATH_PARAM		= "API_PATH_PARAM";
	public static final String	SECRET_KEY_PARAM	= "SECRET_KEY_PARAM";
	public static final String	SID_PARAM			= "SID_PARAM";

	/**
	 * Prepare action - put necessary parameters to the query map
	 */
	void prepareAction(Map<String, String> commandParams);

	/**
	 * Get URI of the action
	 */
	String getPath();

	/**
	 * Get method to send action
	 */
	ActionMethod getMethod();

	/**
	 * Get content type of action
	 */
	ContentType getContentType();

	/**
	 * Get returnObject class
	 */
	Class<?> getReturnClass();

	/**
	 * Returns parameters
	 */
	String getQueryParams();

	/**
	 * Init net entity with format builder.
	 */
	void initEntity(RequestEntityBuilder<Entity> builder);

	/**
	 * Get request entity
	 */
	Entity getRequestEntity();

	/**
	 * Get error class
	 */
	Class<?> getErrorClass();

	/**
	 * Set callback hash
	 */
	void setCallbackHash(int callbackHash);

	/**
	 * Get hash of the callback
	 */
	int getCallbackHash();

	public static abstract class RequestEntityBuilder<T> implements Serializable {

		private static final String	TAG					= RequestEntityBuilder.class.getSimpleName();
		private static final long	serialVersionUID	= 2646846424851490317L;
		/**
		 * This initializer runs while this abstract class is being constructed, before subclass
		 * fields are set. Implementations of initRequestEntityBuilder must therefore not depend on
		 * their own instance fields. On deserialization it does not run, and pEntity is restored
		 * from the stream instead.
		 */
		protected T					pEntity				= initRequestEntityBuilder();

		/**
		 * Get entity from wrapper
		 */
		public T getEntity() {
			return pEntity;
		}

		public void setEntity(T entity) {
			this.pEntity = entity;
		}

		/**
		 * Init entity
		 */
		public abstract T initRequestEntityBuilder();

		@Override
		public String toString() {
			return pEntity.toString();
		}

		/**
		 * Validates if all net data in model is set
		 */
		public boolean isHasAllRequiredData() {
			// Every field is checked even after a failure, and the result is false if any required
			// field fails.
			boolean isOK = true;
			try {
				final Class<?> c = pEntity.getClass();
				// Only public fields are returned, including inherited ones, so non-public fields
				// are never checked.
				final Field[] fields = c.getFields();
				for (final Field field : fields) {
					final IsRequired isRequired = field.getAnnotation(IsRequired.class);
					if (isRequired != null) {
						// A field marked required with value false is skipped.
						if (isRequired.value()) {
							final IsRequired.Type type = isRequired.type();
							switch (type) {
								case STRING:
									// Null and empty strings both fail.
									if (TextUtils.isEmpty((String) field.get(pEntity))) {
										isOK = false;
									}
									break;
								case DATE_MONTH:
									// getInt throws for fields that are not int-compatible, and
									// the catch below then ends the scan.
									final int month = field.getInt(pEntity);
									if (month < 1 || month > 12) {
										isOK = false;
									}
									break;
								case DATE_YEAR:
									final int year = field.getInt(pEntity);
									if (year <= 0) {
										isOK = false;
									}
									break;
								default:
									break;
							}
						}
					}
				}
			} catch (Exception c) {
				// An exception ends the scan early. The result then reflects only the fields
				// checked before it, so it can still be true.
				RaveLog.e(TAG, null, c);
			}
			return isOK;
		}
	}
}
