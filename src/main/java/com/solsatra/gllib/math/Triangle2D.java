package com.solsatra.gllib.math;

// 2D треугольник: быстрая проверка попадания точки через площадь со знаком
public final class Triangle2D implements Cloneable
{
	/**
	 * Not copied by assignFrom, which keeps the target's own flag. reset clears it.
	 */
	public boolean disabled; // когда true, containsPoint() всегда возвращает false

	private int originX; // вершина треугольника, от которой строятся все векторы
	private int originY;

	private int edgeA; // y_v1 - originY
	private int edgeB; // originX - x_v1
	private int edgeC; // originY - y_v0
	private int edgeD; // x_v0 - originX
	private int area2; // удвоенная площадь треугольника со знаком: edgeA*edgeD - edgeB*edgeC
	/**
	 * Taking min and max against 0 lets the test accept both windings. For v0 = (1,0), v1 = (0,1)
	 * and origin (0,0): area2 = 1, and (0,0) gives proj1 = proj2 = 0 and proj3 = 1, so it is
	 * inside.
	 */
	private int minSum; // min(area2, 0)
	private int maxSum; // max(area2, 0)

	// вычисляет edge-векторы и удвоенную площадь со знаком
	public Triangle2D(int x_v0, int y_v0, int x_v1, int y_v1, int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		this.edgeA = y_v1 - originY;
		this.edgeB = originX - x_v1;
		this.edgeC = originY - y_v0;
		this.edgeD = x_v0 - originX;
		this.area2 = this.edgeA * this.edgeD - this.edgeB * this.edgeC;
		this.minSum = Math.min(this.area2, 0);
		this.maxSum = Math.max(this.area2, 0);
		
	} 

	public final Triangle2D copy() {
		Triangle2D copy = null;

		try {
			// The class is Cloneable, so null is returned only if clone throws. Every field is a
			// primitive, so the copy is independent.
			return copy = (Triangle2D) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return copy;
		}
	}

	public final void assignFrom(Triangle2D other) {
		
		originX = other.originX;
		originY = other.originY;
		
		edgeA = other.edgeA;
		edgeB = other.edgeB;
		edgeC = other.edgeC;
		edgeD = other.edgeD;
		
		area2 = other.area2;
		
		minSum = other.minSum;
		maxSum = other.maxSum;
	}

	
	/**
	 * Bounds are inclusive, so points on edges count. Large coordinates can overflow the int
	 * products.
	 */
	public final boolean containsPoint(int x, int y) {
		if (disabled)
			return false;
		else {

			int dx = x - this.originX; // delta X от точки до origin
			int dy = y - this.originY; // delta Y от точки до origin
			int proj1 = this.edgeA * dx + this.edgeB * dy; // первая барицентрическая координата в масштабе area2
			if (proj1 < this.minSum || proj1 > this.maxSum)
				return false;
			else {
				int proj2 = dx * this.edgeC + dy * this.edgeD; // вторая барицентрическая координата в масштабе area2
				if (proj2 >= this.minSum && proj2 <= this.maxSum) {
					int proj3 = this.area2 - proj1 - proj2;
					return proj3 >= this.minSum && proj3 <= this.maxSum;
				} else {
					return false;
				}
			}
		}
	}

    @Override
    public final Object clone() 
    {
        return copy();
    }
    
	public final void setTriangle(int x_v0, int y_v0, int x_v1, int y_v1, int originX, int originY) {
		reset(x_v0, y_v0, x_v1, y_v1, originX, originY);
	}

	public final boolean contains(int x, int y) {
		return containsPoint(x, y);
	}

	public final void reset(int x_v0, int y_v0, int x_v1, int y_v1, int originX, int originY) {
		this.disabled = false;
		this.originX = originX;
		this.originY = originY;
		this.edgeA = y_v1 - originY;
		this.edgeB = originX - x_v1;
		this.edgeC = originY - y_v0;
		this.edgeD = x_v0 - originX;
		this.area2 = this.edgeA * this.edgeD - this.edgeB * this.edgeC;
		this.minSum = Math.min(this.area2, 0);
		this.maxSum = Math.max(this.area2, 0);
	}
}
