/*
 * Keeps an ordered, growable list of key/value Pair objects in an array, and adds key- and
 * value-based lookup, sorting, slicing and Map conversion on top of the List contract. Most insert
 * paths build a fresh Pair from the caller's key and value, so the caller's Pair objects are not
 * stored. Growth goes through ensureCapacity, which also bumps the modCount inherited from
 * AbstractList so its iterators notice structural change. Sorting delegates to Sorter with a
 * comparator that looks at either keys or values.
 */
package cat.util;

import cat.types.Pair;
import cat.types.Type;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

public class PairList extends AbstractList implements List, RandomAccess, Cloneable
{
	/**
	 * Only indexes 0 to size-1 hold pairs; the removal paths keep slots from size upward null.
	 */
	private transient Pair[] values = null;

	private int size = 0;

	public PairList( int initialCapacity ) {

		if( initialCapacity < 0 )
			throw new IllegalArgumentException("Illegal Capacity: " +
											   initialCapacity);
		values = new Pair[ initialCapacity ];
	}

	public PairList( Collection c ) {

		size = c.size();
		// Leaves about 10% spare room, so a 20-element source gives capacity 22. Sources under 10
		// elements get no spare slot, since 5 * 110 / 100 = 5. The long arithmetic avoids int
		// overflow before the clamp.
		values = new Pair[( int )Math.min( size * 110L / 100L, Integer.MAX_VALUE )];

		Iterator ite = c.iterator();
		for( int i = 0 ; ite.hasNext() ; ) {

			Pair p = ( Pair ) ite.next();
			// Each element is cast to Pair and copied into a new Pair, so later edits to the
			// source pairs do not reach this list.
			values[ i++ ] = new Pair( p.getKey(), p.getValue() );
		}
	}

	public PairList( Map map ) {

		size = map.size();
		values = new Pair[( int )Math.min( size * 110L / 100L, Integer.MAX_VALUE )];

		Iterator ite = map.entrySet().iterator();
		for( int i = 0 ; ite.hasNext() ; ) {

			Map.Entry e = ( Map.Entry ) ite.next();
			values[ i++ ] = new Pair( e.getKey(), e.getValue() );
		}
	}

	public PairList() {

		this( 10 );
	}

	/**
	 * Increments modCount even when no growth happens. When growing, it takes 1.5 times the old
	 * capacity plus one, or minCapacity if that is larger: capacity 10 becomes 16, and capacity 0
	 * becomes 1.
	 */
	public void ensureCapacity( int minCapacity ) {

		modCount++;
		int oldCapacity = values.length;
		if( minCapacity > oldCapacity ) {
			Object oldData[] = values;
			int newCapacity = ( oldCapacity * 3 ) / 2 + 1;
			if( newCapacity < minCapacity )
				newCapacity = minCapacity;
			values = new Pair[ newCapacity ];
			System.arraycopy( oldData, 0, values, 0, size );
		}
	}

	/**
	 * Shrinks the array to exactly size slots; a later add grows it again through ensureCapacity.
	 */
	public void trimToSize() {

		modCount++;
		int oldCapacity = values.length;
		if( size < oldCapacity ) {
			Object oldData[] = values;
			values = new Pair[ size ];
			System.arraycopy( oldData, 0, values, 0, size );
		}
	}

	public int size() {

		return size;
	}

	public boolean isEmpty() {

		return size == 0;
	}

	public boolean contains( Object elem ) {

		return indexOf( elem ) >= 0;
	}

	public boolean containsKey( Object key ) {

		return indexOfKey( key ) >= 0;
	}

	public boolean containsValue( Object value ) {

		return indexOfValue( value ) >= 0;
	}

	public int indexOf( Object elem ) {

		return indexOf( elem, 0 );
	}

	/**
	 * Calls equals on each stored pair with elem as the argument, scanning upward from fromIndex.
	 * A fromIndex at or beyond size returns -1 at once.
	 */
	public int indexOf( Object elem, int fromIndex ) {

		for( int i = fromIndex ; i < size ; i++ )
			if( values[ i ].equals( elem ) )
				return i;
		return -1;
	}

	public int lastIndexOf( Object elem ) {

		return lastIndexOf( elem, size - 1 );
	}

	/**
	 * Scans downward from fromIndex, calling elem.equals on each stored pair, so elem must be
	 * non-null for a non-empty list. An empty list starts at -1 and returns -1 without any call.
	 */
	public int lastIndexOf( Object elem, int fromIndex ) {

		for( int i = fromIndex ; i >= 0 ; i-- )
			if( elem.equals( values[ i ] ) )
				return i;
		return -1;
	}

	public int indexOfKey( Object key ) {

		return indexOfKey( key, 0 );
	}

	/**
	 * Compares only the key of each pair through Type.objectEquals and returns the first match at
	 * or after fromIndex. The value-based searches below work the same way on getValue.
	 */
	public int indexOfKey( Object key, int fromIndex ) {

		for( int i = fromIndex ; i < size() ; i++ )
			if( Type.objectEquals( values[ i ].getKey(), key ) )
				return i;
		return -1;
	}

	public int lastIndexOfKey( Object key ) {

		return lastIndexOfKey( key, size() - 1 );
	}

	public int lastIndexOfKey( Object key, int fromIndex ) {

		for( int i = fromIndex ; i >= 0 ; i-- )
			if( Type.objectEquals( values[ i ].getKey(), key ) )
				return i;
		return -1;
	}

	public int indexOfValue( Object value ) {

		return indexOfValue( value, 0 );
	}

	public int indexOfValue( Object value, int fromIndex ) {

		for( int i = fromIndex ; i < size() ; i++ )
			if( Type.objectEquals( values[ i ].getValue(), value ) )
				return i;
		return -1;
	}

	public int lastIndexOfValue( Object value ) {

		return lastIndexOfValue( value, size() - 1 );
	}

	public int lastIndexOfValue( Object value, int fromIndex ) {

		for( int i = fromIndex ; i >= 0 ; i-- )
			if( Type.objectEquals( values[ i ].getValue(), value ) )
				return i;
		return -1;
	}

	/**
	 * The clone gets its own array trimmed to size and new Pair objects holding the same key and
	 * value references, and its modCount restarts at zero.
	 */
	public Object clone() {

		try {
			PairList v = ( PairList )super.clone();
			v.values = new Pair[ size ];
			for( int i = 0 ; i < size ; i++ )
				v.values[ i ] = new Pair( values[ i ].getKey(), values[ i ].getValue() );
			v.modCount = 0;
			return v;
		}
		catch( CloneNotSupportedException e ) {

			throw new InternalError();
		}
	}

	public Object[] toArray() {

		return toPairArray();
	}

	/**
	 * Follows the Collection.toArray contract. A too-short array is replaced by a new one of the
	 * same component type, exactly size long. A longer one gets null written just after the last
	 * pair, so size 3 into length 5 leaves index 3 null. The Pair references are copied, not the
	 * pairs.
	 */
	public Object[] toArray( Object[] a ) {

		if( a.length < size )
			a = ( Object[] )Array.newInstance( a.getClass().getComponentType(), size );
		System.arraycopy( values, 0, a, 0, size );
		if( a.length > size )
			a[ size ] = null;
		return a;
	}

	/**
	 * Passes an array of exactly size, so toArray fills it in place with no trailing null and
	 * returns that same array.
	 */
	public Pair[] toPairArray() {

		return ( Pair[] )toArray( new Pair[ size ] );
	}

	public Map toMap() {

		return toMap( new Mapping());
	}

	/**
	 * Puts pairs in list order, so for a duplicate key a map following the Map.put contract ends
	 * up holding the later pair's value.
	 */
	public Map toMap( Map map ) {

		for( int i = 0 ; i < size ; i++ )
			map.put( values[ i ].getKey(), values[ i ].getValue() );
		return map;
	}

	/**
	 * Calls swap on every stored Pair in place, which also changes pairs a caller already got from
	 * getPair.
	 */
	public void swap() {

		for( int i = 0 ; i < size ; i++ )
			values[ i ].swap();
	}

	public Object get( int index ) {

		return getPair( index );
	}

	/**
	 * Returns the stored Pair itself, so changes made to it show up in the list.
	 */
	public Pair getPair( int index ) {

		RangeCheck( index );
		return values[ index ];
	}

	public Object set( int index, Object element ) {

		return setPair( index, ( Pair ) element );
	}

	public Pair setPair( int index, Pair p ) {

		return setKeyValue( index, p.getKey(), p.getValue() );
	}

	/**
	 * Replaces the slot with a new Pair rather than editing the old one, so the returned previous
	 * Pair keeps its contents. modCount is untouched because the size does not change.
	 */
	public Pair setKeyValue( int index, Object key, Object value ) {

		RangeCheck( index );
		Pair oldValue = values[ index ];
		values[ index ] = new Pair( key, value );
		return oldValue;
	}

	public boolean add( Object o ) {

		return addPair( ( Pair ) o );
	}

	public boolean addPair( Pair p ) {

		return addKeyValue( p.getKey(), p.getValue() );
	}

	/**
	 * Grows first so that slot size exists, then stores a fresh Pair and advances size.
	 */
	public boolean addKeyValue( Object key, Object value ) {

		ensureCapacity( size + 1 );
		values[ size++ ] = new Pair( key, value );
		return true;
	}

	/**
	 * Appends an empty Pair and returns the stored instance, so the caller fills in the key and
	 * value afterwards.
	 */
	public Pair addPair() {

		Pair p = new Pair();
		ensureCapacity( size + 1 );
		values[ size++ ] = p;
		return p;
	}

	public void add( int index, Object element ) {

		addPair( index, ( Pair ) element );
	}

	public void addPair( int index, Pair p ) {

		addKeyValue( index, p.getKey(), p.getValue() );
	}

	/**
	 * index may equal size, which appends. The tail from index shifts one slot right before the
	 * write: with size 3 and index 1, the pairs in slots 1-2 move to 2-3.
	 */
	public void addKeyValue( int index, Object key, Object value ) {

		RangeCheckForAdd( index );
		ensureCapacity( size + 1 );
		System.arraycopy( values, index, values, index + 1, size - index );
		values[ index ] = new Pair( key, value );
		size++;
	}

	public Pair addPair( int index ) {

		RangeCheckForAdd( index );
		Pair p = new Pair();
		ensureCapacity( size + 1 );
		System.arraycopy( values, index, values, index + 1, size - index );
		values[ index ] = p;
		size++;
		return p;
	}

	public Object remove( int index ) {

		return removePair( index );
	}

	public Pair removePair( int index ) {

		RangeCheck( index );
		modCount++;
		Pair oldValue = values[ index ];
		// Counts the pairs after index: size 5 and index 1 gives 3 to shift left. Removing the
		// last pair gives 0, which skips the copy.
		int numMoved = size - index - 1;
		if( numMoved > 0 )
			System.arraycopy( values, index + 1, values, index, numMoved );
		// Clears the freed last slot so the array holds no stale reference past size.
		values[ --size ] = null;
		return oldValue;
	}

	/**
	 * Shrinking nulls the dropped slots. Growing fills every new slot with an empty Pair, so the
	 * new indexes hold usable pairs rather than null.
	 */
	public void resize( int newSize ) {

		if( newSize < 0 )
			throw new IllegalArgumentException("Illegal Size: " + newSize);

		modCount++;
		if( newSize < size ) {
			Arrays.fill( values, newSize, size, null );
			size = newSize;
		}
		else
		if( newSize > size ) {
			ensureCapacity( newSize );
			for( int i = size ; i < newSize ; i++ )
				values[ i ] = new Pair();
			size = newSize;
		}
	}

	public void clear() {

		modCount++;
		for( int i = 0 ; i < size ; i++ )
			values[ i ] = null;
		size = 0;
	}

	public boolean addAll( Collection c ) {

		// Adding the list to itself first snapshots it into a fixed array, so the copy loop below
		// does not read slots it is filling.
		if( c == this )
			c = Arrays.asList( toArray() );
		// Checks every element for null before anything changes, so a null element throws with the
		// list left as it was.
		Iterator ite = c.iterator();
		while( ite.hasNext() )
			NullCheck(( Pair ) ite.next());
		// Capacity is reserved once for the whole batch, using the count from c.size().
		int numNew = c.size();
		ensureCapacity( size + numNew );
		ite = c.iterator();
		while( ite.hasNext() ) {
			Pair p = ( Pair ) ite.next();
			values[ size++ ] = new Pair( p.getKey(), p.getValue() );
		}
		return numNew != 0;
	}

	public boolean addAll( int index, Collection c ) {

		RangeCheckForAdd( index );
		if( c == this )
			c = Arrays.asList( toArray() );
		Iterator ite = c.iterator();
		while( ite.hasNext() )
			NullCheck(( Pair ) ite.next());
		int numNew = c.size();
		ensureCapacity( size + numNew );

		// Opens a gap of numNew slots at index. With size 4, index 1 and two new pairs, slots 1-3
		// move to 3-5, and the loop then fills slots 1-2.
		int numMoved = size - index;
		if( numMoved > 0 )
			System.arraycopy( values, index, values, index + numNew, numMoved );

		ite = c.iterator();
		while( ite.hasNext() ) {
			Pair p = ( Pair ) ite.next();
			values[ index++ ] = new Pair( p.getKey(), p.getValue() );
		}
		size += numNew;
		return numNew != 0;
	}

	/**
	 * Map entries are copied into new Pairs in the map's iteration order.
	 */
	public boolean addAll( Map map ) {

		int numNew = map.size();
		ensureCapacity( size + numNew );
		Iterator ite = map.entrySet().iterator();
		while( ite.hasNext() ) {
			Map.Entry e = ( Map.Entry ) ite.next();
			values[ size++ ] = new Pair( e.getKey(), e.getValue() );
		}
		return numNew != 0;
	}

	public boolean addAll( int index, Map map ) {

		RangeCheckForAdd( index );
		int numNew = map.size();
		ensureCapacity( size + numNew );

		int numMoved = size - index;
		if( numMoved > 0 )
			System.arraycopy( values, index, values, index + numNew, numMoved );

		Iterator ite = map.entrySet().iterator();
		while( ite.hasNext() ) {
			Map.Entry e = ( Map.Entry ) ite.next();
			values[ index++ ] = new Pair( e.getKey(), e.getValue() );
		}
		size += numNew;
		return numNew != 0;
	}

	/**
	 * fromIndex is inclusive and toIndex exclusive. resize first fills the new list with empty
	 * Pairs, which the loop sets from this list's keys and values, so the slice shares no Pair
	 * objects with this list.
	 */
	public PairList slicePairList( int fromIndex, int toIndex ) {

		PairList pl = new PairList( toIndex - fromIndex );
		pl.resize( toIndex - fromIndex );
		for( int i = fromIndex, j = 0 ; i < toIndex ; i++, j++ )
			pl.values[ j ].set( values[ i ].getKey(), values[ i ].getValue() );
		return pl;
	}

	/**
	 * Moves the pairs from toIndex onward down to fromIndex, then nulls slots while stepping size
	 * down to the new size. With size 6 and a range of 1 to 3, pairs 3-5 move to 1-3 and slots 5
	 * and 4 are cleared.
	 */
	protected void removeRange( int fromIndex, int toIndex ) {

		modCount++;
		int numMoved = size - toIndex;
		System.arraycopy( values, toIndex, values, fromIndex, numMoved );

		// Let gc do its work
		int newSize = size - ( toIndex - fromIndex );
		while( size != newSize )
			values[ --size ] = null;
	}

	public void sortKey( boolean desc ) {

		sort( new PairComparator( true, null ), desc );
	}

	public void sortValue( boolean desc ) {

		sort( new PairComparator( false, null ), desc );
	}

	public void sortKey( Comparator c, boolean desc ) {

		sort( new PairComparator( true, c ), desc );
	}

	public void sortValue( Comparator c, boolean desc ) {

		sort( new PairComparator( false, c ), desc );
	}

	/**
	 * Hands Sorter the backing array with the upper bound set to size - 1 rather than the array
	 * length.
	 */
	public void sort( Comparator comparator, boolean desc ) {

		Sorter.sort( values, 0, size - 1, comparator, desc );
	}

	/**
	 * Takes either the key or the value of each Pair, depending on key, and compares them with c.
	 * A null comparator falls back to Sorter.getSimpleComparator.
	 */
	private class PairComparator implements Comparator
	{
		boolean key;
		Comparator c;

		PairComparator( boolean key, Comparator c )
		{
			this.key = key;

			if( c == null )
				this.c = Sorter.getSimpleComparator();
			else
				this.c = c;
		}

		public int compare( Object first, Object second )
		{
			return
			key
			?
				c.compare((( Pair ) first ).getKey(),(( Pair ) second ).getKey())
			:
				c.compare((( Pair ) first ).getValue(),(( Pair ) second ).getValue());
		}
	}

	// Lists at most the first 100 pairs
	public String toString()
	{
		// Joins pairs with commas using each Pair's toString, with no surrounding brackets.
		StringBuffer sb = new StringBuffer();

		for( int i = 0 ; i < size && i < 100 ; i++ )
		{
			if( i > 0 )
				sb.append( ',' );

			sb.append( values[ i ].toString() );
		}

		return sb.toString();
	}

	/**
	 * Allows index equal to size, the append position, unlike RangeCheck.
	 */
	private void RangeCheckForAdd( int index )
	{
		if( index > size || index < 0 )
			throw new IndexOutOfBoundsException( "Index: "+ index +", Size: "+ size );
	}

	/**
	 * Checks only the upper bound; a negative index fails at the array access instead.
	 */
	private void RangeCheck( int index )
	{
		if( index >= size )
			throw new IndexOutOfBoundsException( "Index: "+ index +", Size: "+ size );
	}

	private void NullCheck( Object e )
	{
		if( e == null )
			throw new NullPointerException();
	}
}
