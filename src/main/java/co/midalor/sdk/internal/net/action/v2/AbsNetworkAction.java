/*
 * Describes one server request: its path, HTTP method, content type, the classes used to decode
 * success and error bodies, its query parameters and an optional builder that supplies the request
 * body. Each shorter constructor delegates to the next, filling defaults (empty path, GET,
 * BaseResponseEntity, ErrorEntity, JSON), so every field is set by the five-argument constructor.
 * Callers add parameters through prepareAction and read them back as a query string from
 * getQueryParams. State round-trips through Externalizable, so writeExternal and readExternal must
 * list the same fields in the same order.
 */
package co.midalor.sdk.internal.net.action.v2;

import android.net.Uri;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Base network action is superclass for all actions to the server.
 * 
 * @param <E>
 *            type of the request entity produced by the request entity builder.
 */

public abstract class AbsNetworkAction<E> implements IAction<E> {

	private static final String	TAG	= AbsNetworkAction.class.getSimpleName();

	public static enum ActionMethod {
		GET, POST, DELETE, PUT
	}

	/**
	 * Each constant carries the MIME string that getContentType returns, for example JSON gives
	 * "application/json".
	 */
	public static enum ContentType {
		JSON("application/json"), IMAGE("image/jpeg");

		String contentType;

		private ContentType(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return this.contentType;
		}
	}

	/**
	 * Defaults used by the constructor chain when the caller omits an argument.
	 */
	private static final ContentType	DEF_CONTENT_TYPE	= ContentType.JSON;
	private static final ActionMethod	DEF_METHOD			= ActionMethod.GET;
	private static final Class<?>		DEF_RETURN_CLASS	= BaseResponseEntity.class;
	private static final Class<?>		DEF_ERROR_CLASS		= ErrorEntity.class;
	private static final String			EMPTY_STR			= "";

	private ActionMethod				mMethod;
	private ContentType					mContentType;
	private String						mPath;
	/**
	 * Shared with subclasses; prepareAction adds entries to it and getQueryParams encodes it.
	 */
	protected Map<String, String>		pQueryMap;
	protected RequestEntityBuilder<E>	pRequestEntityBuilder;
	private Class<?>					mReturnClass;
	private Class<?>					mErrorClass;
	/**
	 * Only stored and returned; it is serialized and compared in equals but left out of hashCode.
	 */
	private int							mCallbackHash;

	/**
	 * Creates action with an empty path
	 */
	public AbsNetworkAction() {
		this(EMPTY_STR);
	}

	/**
	 * Creates action
	 * 
	 * @param path
	 *            path to the request
	 */
	public AbsNetworkAction(String path) {
		this(path, DEF_METHOD);
	}

	/**
	 * Creates action
	 * 
	 * @param path
	 *            path to the request
	 * @param requestMethod
	 *            method of the request
	 */
	public AbsNetworkAction(String path, ActionMethod requestMethod) {
		this(path, requestMethod, DEF_RETURN_CLASS);
	}

	/**
	 * Creates request
	 * 
	 * @param path
	 *            path to the request
	 * @param requestMethod
	 *            Method of the request
	 * @param commandEntityClass
	 *            class of the object returned for this request
	 */
	public AbsNetworkAction(String path, ActionMethod requestMethod, Class<?> commandEntityClass) {
		this(path, requestMethod, commandEntityClass, DEF_ERROR_CLASS);
	}

	/**
	 * Creates action
	 * 
	 * @param path
	 *            path to the request
	 * @param requestMethod
	 *            Method of the request
	 * @param commandEntityClass
	 *            class of the object returned for this request
	 * @param errorEntityClass
	 *            error class for this request
	 */
	public AbsNetworkAction(String path, ActionMethod requestMethod, Class<?> commandEntityClass,
							Class<?> errorEntityClass) {
		this(path, requestMethod, commandEntityClass, errorEntityClass, DEF_CONTENT_TYPE);
	}

	/**
	 * Creates action
	 * 
	 * @param path
	 *            path to the request
	 * @param requestMethod
	 *            Method of the request
	 * @param returnObjectClass
	 *            class of the object returned for this request
	 * @param errorEntityClass
	 *            error class for this request
	 * @param contentType
	 *            type of content
	 */
	public AbsNetworkAction(String path, ActionMethod requestMethod, Class<?> returnObjectClass,
							Class<?> errorEntityClass, ContentType contentType) {
		// No argument is null-checked; a null path or class is stored as given and later handled
		// by the null branches of equals and hashCode.
		mPath = path;
		mReturnClass = returnObjectClass;
		pQueryMap = new HashMap<String, String>();
		mContentType = contentType;
		mMethod = requestMethod;
		mErrorClass = errorEntityClass;
	}

	@Override
	public void prepareAction(Map<String, String> commandParams) {
		// Calls accumulate and later values win: {"a":"1"} followed by {"a":"2","b":"3"} leaves
		// a=2, b=3. A null map throws NullPointerException from putAll.
		pQueryMap.putAll(commandParams);
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public ActionMethod getMethod() {
		return mMethod;
	}

	@Override
	public ContentType getContentType() {
		return mContentType;
	}

	@Override
	public Class<?> getReturnClass() {
		return mReturnClass;
	}

	@Override
	public String getQueryParams() {
		Uri uri;
		String queryParams;

		// An empty map gives an empty string rather than null, so callers can append the result
		// without a null check.
		if (pQueryMap == null || pQueryMap.size() == 0) {
			return EMPTY_STR;
		} else {
			Uri.Builder uriBuilder = new Uri.Builder();
			// Pairs are appended in HashMap iteration order, not insertion order, so the order of
			// parameters in the string is not fixed.
			for (String key : pQueryMap.keySet()) {
				uriBuilder.appendQueryParameter(key, pQueryMap.get(key));
			}
			uri = uriBuilder.build();
			// getQuery returns the decoded query text, with pairs joined by '&', for example
			// {"page":"2","size":"10"} may give "page=2&size=10".
			queryParams = uri.getQuery();
		}
		return queryParams;
	}

	@Override
	public void initEntity(RequestEntityBuilder<E> builder) {
		RaveLog.d(TAG, "initEntity:" + builder);
		// Replaces any earlier builder; the action keeps a reference to it, not a copy.
		this.pRequestEntityBuilder = builder;
	}

	@Override
	public E getRequestEntity() {
		E entity = null;
		// With no builder set, the action has no body and null is returned.
		if (this.pRequestEntityBuilder != null) {
			entity = this.pRequestEntityBuilder.getEntity();
		}
		return entity;
	}

	@Override
	public Class<?> getErrorClass() {
		return this.mErrorClass;
	}

	@Override
	public void setCallbackHash(int callbackHash) {
		this.mCallbackHash = callbackHash;
	}

	@Override
	public int getCallbackHash() {
		return mCallbackHash;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		RaveLog.d(TAG, "AbsNetworkAction readExternal:" + this.getRequestEntity());
		this.pQueryMap = (Map<String, String>) in.readObject();
		this.pRequestEntityBuilder = (RequestEntityBuilder<E>) in.readObject();
		this.mPath = (String) in.readObject();
		this.mMethod = (ActionMethod) in.readObject();
		this.mContentType = (ContentType) in.readObject();
		this.mReturnClass = (Class<?>) in.readObject();
		this.mErrorClass = (Class<?>) in.readObject();
		// The callback hash is a primitive, written last, so it is read last with readInt.
		this.mCallbackHash = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		RaveLog.d(TAG, "AbsNetworkAction writeExternal:" + this.getRequestEntity());
		out.writeObject(this.pQueryMap);
		// The builder is written with Java serialization, so the entity it holds must also be
		// serializable for this call to succeed.
		out.writeObject(this.pRequestEntityBuilder);
		out.writeObject(this.mPath);
		out.writeObject(this.mMethod);
		out.writeObject(this.mContentType);
		out.writeObject(this.mReturnClass);
		out.writeObject(this.mErrorClass);
		out.writeInt(mCallbackHash);
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier hash over the same fields equals compares except mCallbackHash;
		// equal actions therefore still hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mContentType == null) ? 0 : mContentType.hashCode());
		result = prime * result + ((mErrorClass == null) ? 0 : mErrorClass.hashCode());
		result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
		result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
		result = prime * result + ((mReturnClass == null) ? 0 : mReturnClass.hashCode());
		result = prime * result + ((pQueryMap == null) ? 0 : pQueryMap.hashCode());
		result = prime * result + ((pRequestEntityBuilder == null) ? 0 : pRequestEntityBuilder.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The instanceof check lets actions of different subclasses compare equal when all
		// compared fields match.
		if (!(obj instanceof AbsNetworkAction<?>)) {
			return false;
		}
		AbsNetworkAction<?> other = (AbsNetworkAction<?>) obj;
		// Enum constants are singletons, so identity comparison suffices for content type and
		// method.
		if (mContentType != other.mContentType) {
			return false;
		}
		if (mErrorClass == null) {
			if (other.mErrorClass != null) {
				return false;
			}
		} else if (!mErrorClass.equals(other.mErrorClass)) {
			return false;
		}
		if (mMethod != other.mMethod) {
			return false;
		}
		if (mPath == null) {
			if (other.mPath != null) {
				return false;
			}
		} else if (!mPath.equals(other.mPath)) {
			return false;
		}
		if (mReturnClass == null) {
			if (other.mReturnClass != null) {
				return false;
			}
		} else if (!mReturnClass.equals(other.mReturnClass)) {
			return false;
		}
		if (pQueryMap == null) {
			if (other.pQueryMap != null) {
				return false;
			}
		} else if (!pQueryMap.equals(other.pQueryMap)) {
			return false;
		}
		if (pRequestEntityBuilder == null) {
			if (other.pRequestEntityBuilder != null) {
				return false;
			}
		} else if (!pRequestEntityBuilder.equals(other.pRequestEntityBuilder)) {
			return false;
		}
		if (other.mCallbackHash != mCallbackHash) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "AbsNetworkAction [mPath=" + mPath + ", mMethod=" + mMethod + ", mReturnClass=" + mReturnClass
				+ ", mContentType=" + mContentType + ", mErrorClass=" + mErrorClass + ", pQueryMap=" + pQueryMap
				+ ", pRequestEntityBuilder=" + pRequestEntityBuilder + "]";
	}

	/**
	 * Returns the live map, so changes made through it show up in later calls to getQueryParams,
	 * equals and hashCode.
	 */
	public Map<String, String> getQueryMap() {
		return this.pQueryMap;
	}
}
