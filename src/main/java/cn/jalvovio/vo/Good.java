/*
 * Plain item model in which only count can change; image is the resource id that GoodsAdapter
 * passes to ImageView.setImageResource.
 */
package cn.jalvovio.vo;

/**
 * One item of the subscription: price is in yuan, count is how many are ordered.
 */
public class Good {
	private String name;
	private int image;
	private int count;
	private float price;

	public Good(String name, int image, int count, float price) {
		this.name = name;
		this.image = image;
		this.count = count;
		this.price = price;
	}

	public String getName() {
		return name;
	}

	public int getImage() {
		return image;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public float getPrice() {
		return price;
	}
}
