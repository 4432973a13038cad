package com.af.plugins.string;

public class StringEx {
	private String innerStrnig;

	public StringEx(String dispose) {
		innerStrnig = dispose;
	}

	public StringEx removeBefore(String sign) {
		if (sign == null)
			return this;
		int index = innerStrnig.indexOf(sign);
		if (index == -1)
			return this;
		innerStrnig = innerStrnig.substring(index);
		return this;
	}

	public StringEx removeBefore(char sign) {
		return removeBefore(sign + "");
	}

	public StringEx removeBefore(int sign) {
		return removeBefore(sign + "");
	}

	public StringEx removeAfter(String sign) {
		if (sign == null)
			return this;
		int index = innerStrnig.lastIndexOf(sign);
		if (index == -1)
			return this;
		// 保留标记本身
		innerStrnig = innerStrnig.substring(0, index + sign.length());
		return this;
	}

	public StringEx removeAfter(char sign) {
		return removeAfter(sign + "");
	}

	public StringEx removeAfter(int sign) {
		return removeAfter(sign + "");
	}

	@Override
	public String toString() {
		return innerStrnig;
	}
}
