package com.allezo.util;

import java.io.Serializable;

/**
 * Implements growable array of int numbers.
 *
 *  <p> Note this class corresponds to java.util.Vector.
 */
public class IntVector
   implements Cloneable, Serializable
{
  /**
   * Creates a vector with specified capacity which grows by capacityIncrement.
   *
   * @param initialCapacity size
   * @param capacityIncrement
   */
  public IntVector(int initialCapacity, int capacityIncrement)
  {
    // A negative capacity throws NegativeArraySizeException. Capacity 0 is allowed, because growth
    // raises the new capacity to the needed minimum.
    elementData_ = new int[initialCapacity];
    capacityIncrement_ = capacityIncrement;
  }

  /**
   * Creates a vector with specified capacity.
   *
   * @param initialCapacity size
   */
  public IntVector(int initialCapacity)
  {
    this(initialCapacity, 0);
  }

  /**
   * Default constructor
   */
  public IntVector()
  {
    this(10);
  }

  /**
   * Copies the components into the specified array
   */
  public final synchronized void copyInto(int[] anArray)
  {
    // anArray must hold at least size() elements. Copying runs from the last element down.
    int i = elementCount_;
    while (i-- > 0)
    {
      anArray[i] = elementData_[i];
    }
  }

  /**
   * Trims capacity to exactly hold elements
   */
  public final synchronized void trimToSize()
  {
    int oldCapacity = elementData_.length;
    // No reallocation when the capacity already equals the size.
    if (elementCount_ < oldCapacity)
    {
      int oldData[] = elementData_;
      elementData_ = new int[elementCount_];
      System.arraycopy(oldData, 0, elementData_, 0, elementCount_);
    }
  }

  /**
   * Ensures capacity.
   *
   * @param minCapacity minimum size
   */
  public final synchronized void ensureCapacity(int minCapacity)
  {
    int oldCapacity = elementData_.length;
    if (minCapacity > oldCapacity)
    {
      int oldData[] = elementData_;
      // Capacity 10 grows to 20 with increment 0, or to 15 with increment 5. From capacity 0,
      // doubling gives 0, which the next test raises to minCapacity.
      int newCapacity = (capacityIncrement_ > 0) ? (oldCapacity + capacityIncrement_) : (oldCapacity * 2);
      if (newCapacity < minCapacity)
      {
        newCapacity = minCapacity;
      }
      elementData_ = new int[newCapacity];
      // Only live elements are copied, so slots past the size in the new array are zero.
      System.arraycopy(oldData, 0, elementData_, 0, elementCount_);
    }
  }

  /**
   * Sets the size/capacity.
   */
  public final synchronized void setSize(int newSize)
  {
    if (newSize > elementCount_)
    {
      ensureCapacity(newSize);
    }
    elementCount_ = newSize;
  }

  /**
   * Returns capacity
   */
  public final int capacity()
  {
    return elementData_.length;
  }

  /**
   * Returns size
   */
  public final int size()
  {
    return elementCount_;
  }

  /**
   * Returns true if vector is empty
   */
  public final boolean isEmpty()
  {
    return elementCount_ == 0;
  }

  /**
   * Returns object in specified position.
   *
   * @param index Position
   */
  public final synchronized int elementAt(int index)
  {
    // The upper bound is checked here. A negative index fails on the array access below and is
    // rethrown with a message.
    if (index >= elementCount_)
    {
      throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount_);
    }

    try
    {
      return elementData_[index];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new ArrayIndexOutOfBoundsException(index + " < 0");
    }
  }

  /**
   * Sets element at position. Throws an ArrayIndexOutOfBounds-exception if needed
   */
   public final synchronized void setElementAt(int a, int index)
   {
     // Only the upper bound is checked. A negative index throws from the array store itself.
     if (index >= elementCount_)
     {
       throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount_);
     }
     elementData_[index] = a;
   }


  /**
   * Removes element in specified position
   *
   * @param index Position
   */
  public final synchronized void removeElementAt(int index)
  {
    if (index >= elementCount_)
    {
       throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount_);
    }
    else if (index < 0)
    {
       throw new ArrayIndexOutOfBoundsException(index);
    }
    // j is the number of elements after index that shift left. For size 5 and index 1, j = 3.
    // Removing the last element copies nothing.
    int j = elementCount_ - index - 1;
    if (j > 0)
    {
       System.arraycopy(elementData_, index + 1, elementData_, index, j);
    }
    // The vacated last slot keeps its old value.
    elementCount_--;
  }

  /**
   * Inserts object at specified position
   *
   * @param obj Object
   * @param index Position
   */
  public final synchronized void insertElementAt(int obj, int index)
  {
    // index == size() is allowed and appends.
    if (index >= elementCount_ + 1)
    {
      throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount_);
    }
    // Must run before the shift, which writes up to position elementCount_.
    ensureCapacity(elementCount_ + 1);
    // arraycopy handles the overlapping source and destination correctly.
    System.arraycopy(elementData_, index, elementData_, index + 1, elementCount_ - index);
    elementData_[index] = obj;
    elementCount_++;
  }

  /**
   * Adds element at the end
   *
   * @param obj Object
   */
  public final synchronized void addElement(int obj)
  {
    ensureCapacity(elementCount_ + 1);
    elementData_[elementCount_++] = obj;
  }

  /**
   * Removes specified element.
   *
   * @param obj
   * @return true if element was in vector, false otherwise
   */
  public final synchronized boolean removeElement(int obj)
  {
    // Removes only the first occurrence.
    int i = indexOf(obj);
    if (i >= 0)
    {
      removeElementAt(i);
      return true;
    }
    return false;
  }

  /**
   * Removes all elements
   */
  public final synchronized void removeAllElements()
  {
    // Capacity and old values are kept. Only the size is reset.
    elementCount_ = 0;
  }

  /**
   * Finds object from vector
   *
   * @param elem Object
   * @return Index of object or -1 if the object isn't in vector
   */
  public final int indexOf(int elem)
  {
    return indexOf(elem, 0);
  }

  /**
   * Finds object from vector
   *
   * @param elem Object
   * @param index Index where to start the search
   * @return Index of object or -1 if the object isn't in vector
   */
  public final synchronized int indexOf(int elem, int index)
  {
    // A start index at or past the size returns -1.
    for (int i = index; i < elementCount_; i++)
    {
      if ( elem == elementData_[i])
      {
        return i;
      }
    }
    return -1;
  }

  public synchronized Object clone()
  {
    try
    {
      IntVector v = (IntVector) super.clone();
      // The clone's capacity equals its size, and capacityIncrement_ is copied by super.clone().
      // The clone never shares the array.
      v.elementData_ = new int[elementCount_];
      System.arraycopy(elementData_, 0, v.elementData_, 0, elementCount_);
      return v;
    }
    catch (CloneNotSupportedException e)
    {
      // this shouldn't happen, since we are Cloneable
      throw new InternalError();
    }
  }


  // returns true if this vector contains the elem parameter
  public final boolean contains(int elem)
  {
    return (indexOf(elem, 0) >= 0);
  }

  public int[] toArray()
  {
    // The result has exactly size() elements.
    int[] n = new int[elementCount_];
    System.arraycopy(elementData_, 0, n, 0, elementCount_);
    return n;
  }

  /**
   *  The array buffer into which the int components of the vector are
   *  stored. The capacity of the vector is the length of this array buffer.
   * @serial
   */
  protected int[] elementData_;

  /**
   *  The number of valid int components in this Vector object. Components
   *  elementData_[0] through elementData_[elementCount_-1] are the actual items.
   *
   * @serial
   */
  protected int elementCount_;

  /**
   *  The amount by which the capacity of the vector is automatically
   *  incremented when its size becomes greater than its capacity.  If the
   *  capacity increment is less than or equal to zero, the capacity of the
   *  vector is doubled each time it needs to grow.
   *
   * @serial
   */
  protected int capacityIncrement_;
}
