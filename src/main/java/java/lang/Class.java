package java.lang;

import java.io.Serializable;
import java.util.Hashtable;

public final class Class implements Serializable {

	//	----------------------------------------------------------------------------------------
	//	Members
	//	----------------------------------------------------------------------------------------

	private transient int magicNumber;
	private transient int type;
	private transient int componentType;

	//	Cache of Class objects so that we don't have to load them all into memory
	//	when the VM starts up.
	//	Primitives are tracked in a separate cache.
	private static transient Hashtable classes;
	private static transient Hashtable primitives;
	
	static {
		//	TODO	Cache Class objects for classes that are loaded by default as well.
		//	This implies being called from Monty itself.
		if(classes == null) {
			classes = new Hashtable();
		}
		if(primitives == null) {
			primitives = new Hashtable();
		}
	}

	//	----------------------------------------------------------------------------------------
	//	Constructors
	//	----------------------------------------------------------------------------------------

	/**
	 *	This constructor is not supported. 
	 */
	private Class() {
	}
	
	//	----------------------------------------------------------------------------------------
	//	Public/protected methods
	//	----------------------------------------------------------------------------------------

	static void addClassToCache(String thisClass, Class c) {
		
		// Primitives never enter the classes table. They live only in primitives.
		if(c.isPrimitive())
			return;
		
		// The table is created here if it does not exist yet, because this may run before the
		// static initializer.
		if(classes == null)
			classes = new Hashtable();
		
		synchronized(classes) {
			classes.put(thisClass,c);
		}
	}
	
	int buildObjectInfo() {
		
		// Packs this Class into one int with the magic byte on top, the flags byte next and a
		// class number or primitive code in the low 16 bits. For example, a plain class with
		// number 5 (magicNumber 0x34000080, type 0x00050000) gives 0x34800005.
		int magic = (magicNumber&0xff000000) >>> 24;
		int flags = magicNumber&0xff;
		
		int classNumOrPrimType = 0;
		if (magic == 0x8b) { //PRIMITIVE
			classNumOrPrimType = (type & 0xff000000)>>> 24;
		} else if (magic == 0xc9) {
			classNumOrPrimType = (type&0xff000000)>>> 24;
		} else if (magic == 0xd5) { //ARRAY
			// Arrays of more than one dimension with a primitive component keep 0xc9000000 in type
			// and the primitive code in the top byte of componentType, so only 8 bits are read
			// here. Other arrays keep a 16-bit class number.
			if (type == 0xc9000000) {
				classNumOrPrimType = (componentType&0xff000000) >>> 24;
			} else {
				classNumOrPrimType = (componentType&0xffff0000) >>> 16;
			}
		} else {
			classNumOrPrimType = (type&0xffff0000) >>> 16;
		}
		
		// Callers split the result back with the same shifts, so the byte positions must match
		// getNameFromInfo and checkCast.
		return ((magic << 24) | (flags << 16) | classNumOrPrimType);
	}
	
    /**
     * sCodes is the destination type and tCodes the value's type, both in the packed layout that
     * buildObjectInfo produces.
     */
    boolean checkCast(int sCodes, boolean sIsInterface, int tCodes) {

	if(sCodes == tCodes)
	    return true;
	
	int magic = (sCodes & 0xff000000) >>> 24;
	int othermagic = (tCodes & 0xff000000) >>> 24;
	
	//An array/primitive can only be cast from another array primitive
	if (magic == 0x8b || magic == 0xc9 || othermagic == 0x8b)
	    return false;
	
	int thisClassNum = sCodes&0x0000ffff;
	int classNum = tCodes&0x0000ffff;
	
	if (magic == 0x34) {
	    //same class
	    if ((sCodes & 0xff0fffff) == (tCodes & 0xff0fffff)) {
		
		return true;
		
	    } else {
		
		//class implements interface	
		if (sIsInterface) {
		    
		    int[] interfaces = getInterfacesNative(classNum);
		    
		    if(interfaces == null)
			return false;
		    
		    for (int i =0;i<interfaces.length;i++) {
			
			if (thisClassNum == interfaces[i]) {
			    return true;
			}
		    }
		    return false;
		    
		    //class implements class	
		} else {
		    
		    // A class with no superclass accepts any class, without walking the chain.
		    if (getSuperclassNumberNative(thisClassNum) == -1)
			return true;
		    int superClassNum = -1;
		    // Walks up from the value's class until the native lookup reports -1 for the root.
		    while((superClassNum = getSuperclassNumberNative(classNum)) != -1) {
			
			if (superClassNum == thisClassNum) {
			    return true;
			}
			classNum = superClassNum;
		    }
		    return false;
		}
	    }
	} else if (othermagic == 0xd5) {
	    
	    // The array dimension count sits in the low nibble of the flags byte, bits 16 to 19.
	    int dimsLeft = (sCodes & 0x000f0000);
	    int dimsRight = (tCodes & 0x000f0000);
	    if (dimsLeft != dimsRight) {
		// An array whose component class has no superclass accepts any array with more dimensions.
		// Every other dimension mismatch fails.
		if (dimsLeft < dimsRight &&
		    getSuperclassNumberNative(thisClassNum) == -1) {
		    return true;
		} else {
		    return false;
		}
	    }
	    
	    // Keeps the upper flag nibble and the class number, drops magic and dimensions, and then
	    // stamps the class magic on both. The recursive call then compares the component types as
	    // plain classes.
	    int checkA = (sCodes&0x00f0ffff);
	    int checkB = (tCodes&0x00f0ffff);
	    checkA |= (0x34000000);
	    checkB |= (0x34000000);
	    // Bit 0x00400000 is flag 0x40 moved into the flags byte, the flag that forName sets for
	    // interfaces.
	    return checkCast(checkA,(sCodes&0x00400000) != 0,checkB);
	}
	return false;
    }

	/**
	 *	<p>
	 *	Loads a given <i>java.lang.Class</i> by name.
	 *	</p>
	 *	
	 *	@param	className	The name of the class to load.
	 *	@return	A representation of the class. 
	 *	@exception	ClassNotFoundException
	 */
	public static Class forName(String className) throws ClassNotFoundException {

	Class retVal = null;

	if(classes == null)
		classes = new Hashtable();

	synchronized(classes) {

		if ((retVal = (Class)classes.get(className)) == null) {

		int dimensions = 0;
		int length = className.length();
		// Every '[' in the name counts, wherever it appears. For "[[Ljava.lang.String;" this gives
		// 2 and name "java.lang.String". For "[I" it gives 1 and name "I".
		for (int i=0;i<length;i++) {
			if (className.charAt(i) == '[')
			dimensions++;
		}
		String name;
		if (dimensions != 0) {

			int endPos;
			if ((endPos = className.indexOf(';')) == -1) {
			endPos = className.length();
			}
			if (className.charAt(dimensions) == 'L') {
			name = className.substring(dimensions+1,endPos);
			}
			else {
			name = className.substring(dimensions,endPos);
			}
		} else {
			name = className;
		}

		// If the class-number lookup throws, the code takes the component to be a primitive type.
		// A non-array name then becomes ClassNotFoundException, and an unknown primitive letter
		// becomes IllegalArgumentException.
		try {
			int classNumber = getClassNumberNative(name);
			retVal = new Class();
			// Interfaces get flag 0x40 in the low byte, and all other classes get 0x80.
			if ((getAccessFlagsNative(classNumber)&0x200) != 0) { //interface
			retVal.magicNumber = 0x40;
			} else {
			retVal.magicNumber = 0x80;
			}
			if (dimensions == 0) {
			retVal.magicNumber |= 0x34000000;
			retVal.type = (classNumber << 16);
			} else {
			// The dimension count goes into the low nibble, which allows at most 15 dimensions.
			retVal.magicNumber |= (0xd5000000 | dimensions);
			// type carries the array marker that getComponentType looks for.
			retVal.type = 0xd5000000;
			retVal.componentType = (classNumber << 16);
			}
		} catch (Throwable e) {

			if (dimensions == 0) {
			throw new ClassNotFoundException();
			}
			int type = getPrimitiveType(name,false);
			if (type == -1) {
			throw new IllegalArgumentException();
			}
			retVal = new Class();
			if (dimensions == 1) { //One dim array
			// Flag 0x20 marks an array with a primitive component. getNameFromInfo tests it to
			// choose the primitive letter.
			retVal.magicNumber = (0xc9000020 | dimensions);
			retVal.type = type;
			} else { //more than one dim array
			retVal.magicNumber = (0xd5000020 | dimensions);
			retVal.type = 0xc9000000;
			retVal.componentType = type;
			}
		}
		// The cache key is the name as given, brackets included, so later calls return the same
		// instance.
		classes.put(className,retVal);
		}
	}
	return retVal;
	}

	private static native int getAccessFlagsNative(int classNumber);
    
    static Class getClassFromCache(String thisClass) {

        if(classes == null) {
            classes = new Hashtable();
        }
        
        Class c = null;
        synchronized(classes) {
            c = (Class)classes.get(thisClass);
        }
        
	return c;
    }
    
    static String getClassName(Object fromThis) {
        int classInfo = getObjectInfoNative(fromThis);
        return getNameFromInfo((classInfo&0xff000000)>>>24,(classInfo&0x00ff0000)>>>16,classInfo&0x0000ffff);
    }
    
    private static native String getClassNameByClassNumberNative(int classNumber);

    private static native int getClassNumberNative(String name);
    
	/**
	 *	<p>
	 *	We don't support this method.
	 *	<strong>Monty TODO:</strong>	Not sure what the "right" thing to return is.	Maybe null?
	 *	</p>
	 *	
	 *	@return	Class[0]
	 */
	public Class[] getClasses() {
		return new Class[0];
	}

	/**
	 *	<p>
	 *	TODO: fully add cache check for this
	 *	</p>
	 *	
	 *	@return	A representation of the class of the component type, or <i>null</i> if
	 *			this class is not an array.
	 */
	public Class getComponentType() {
	if (!isArray()) {
		return null;
	}
	Class ret = new Class();
	int magic = (magicNumber&0xff000000) >>> 24;
    if (magic == 0xd5) {
		
		int typeSm = (type&0xff000000) >>> 24;
		
		if (typeSm != 0xd5 && typeSm != 0xc9) {
			ret = null;
		} else {
			
			// For example, a two-dimensional primitive array gives 1 here, and its component is
			// built as a one-dimensional primitive array.
			int dimension = (magicNumber&0x0000000f)-1;
			if (dimension == 0) { //if one less dim would be zero
				if (typeSm == 0xc9) {
					ret.magicNumber = 0x8b000000;
				} else {
					ret.magicNumber = 0x34000080;
				}
				ret.type = componentType;
			} else if (dimension == 1 && typeSm == 0xc9) { //if one less dim would be one and is one dimensional primitive current
				ret.magicNumber = 0xc9000001;
				ret.type = componentType;
			} else {
				ret.magicNumber = (magicNumber&0xff0000f0);
				ret.magicNumber |= dimension;
				ret.componentType = componentType;
				ret.type = (typeSm<<24);
			}
		}
	} else if (magic == 0xc9) {
		ret.magicNumber = 0x8b000000;
		ret.type = type;
	} else {
		ret = null;
	}

	if (ret == null) {
		return null;
	}
	
	//Primitive components are cached separately from other classes
	String className = ret.getName();
	// Primitives and other classes are cached in separate tables, so a primitive name and a class
	// name never collide.
	Hashtable temp = null;
	if (!ret.isPrimitive()) {
		if (classes == null)
			classes = new Hashtable();
		temp = classes;
	} else {
		if (primitives == null)
			primitives = new Hashtable();
		temp = primitives;
	}
	synchronized(temp) {
		Object o;
		// If the cache already holds an entry under this name, that cached object is returned in
		// place of the new one.
		if ((o = temp.get(className)) == null) {
			temp.put(className,ret);
		} else {
			ret = (Class)o;
		}
	}
	return ret;
    }

	/**
	 *	<p>
	 *	We don't support this method.
	 *	<strong>Monty TODO:</strong>	Too many classes need to be loaded to do this
	 *	efficiently.
	 *	</p>
	 *	
	 *	@return	Class[0]
	 */
	public Class[] getDeclaredClasses() throws SecurityException {
		//	Monty TODO: Too many classes
		return new Class[0];
	}

	/**
	 *	<p>
	 *	TODO	we only return null, need to add logic here to return something
	 *	</p>
	 *	
	 *	@return	null
	 */
	public Class getDeclaringClass() {
		return null;
	}

    /**
     *	@return	The interfaces supported by this class.
     */
    public Class[] getInterfaces() {
	
	Class[] interfaces = null;
	
	int magic = (magicNumber&0xff000000)>>>24;
	if (magic != 0x34 ) {
	    return new Class[0];
	}
	
	// Only plain classes reach here. Arrays and primitives report no interfaces.
	int[] interfaceNumbers = getInterfacesNative((type&0xffff0000)>>>16);
	
	if (interfaceNumbers != null) {
	    
	    interfaces = new Class[interfaceNumbers.length];
	    
	    if(classes == null)
		classes = new Hashtable();
	    
	    for (int i =0;i<interfaceNumbers.length;i++) {
		
		String className = getClassNameByClassNumberNative(interfaceNumbers[i]);

		synchronized(classes) {
		    
		    interfaces[i] = (Class)classes.get(className);

		    if (interfaces[i] == null) {
			
			interfaces[i] = new Class();
			// Interfaces built here carry flag 0x40, matching what forName sets for interfaces.
			interfaces[i].magicNumber = 0x34000040;
			interfaces[i].type = (interfaceNumbers[i] << 16);
			classes.put(className,interfaces[i]);
		    }
		}
	    }
	} else {
	    interfaces = new Class[0];
	}			
	return interfaces;
    }
    
    /**
     * A null result means the class has no interfaces, and callers treat it that way.
     */
    private static native int[] getInterfacesNative(int classNumber);
	
	/**
	 *	@return	The <i>int</i> representation of the modifiers originally used to create
	 *			this class.
	 */
	public int getModifiers() {
		if( (magicNumber & 0xff000000) == 0x34000000 ) {
			//	strip the super flag
			return (getAccessFlagsNative((type & ( 0x0000ffff << 16)) >>> 16) & ~0x20);
		} else {
			//	abstract | final | public
			return 0x400 | 0x10 | 0x1;
		}
	}

	/**
	 *	@return	The java class path name format for this class, for example "java.lang.String".
	 */
	public String getName() {
    int classInfo = buildObjectInfo();
    return getNameFromInfo(((classInfo&0xff000000)>>>24),(classInfo&0x00ff0000)>>>16,(classInfo&0x0000ffff));
	}
    
    /**
     * Builds array names in descriptor form ("[[I", "[Ljava.lang.String;") and class names with
     * dots in place of slashes.
     */
    private static String getNameFromInfo(int magic,int flags, int classNumOrPrimType) {
	
	String retVal = "";
	if (magic == 0x8b) { //PRIMITIVE
	    retVal= getPrimitiveName(classNumOrPrimType, true);
	} else if (magic == 0xc9 || magic == 0xd5) { //ARRAY
	    int dimensions = flags & 0x0f;
	    for (int i=0;i<dimensions;i++) {
		retVal += "[";
	    }
	    if (magic == 0xd5) {
		// The upper flag nibble equal to 0x20 selects the primitive letter over an "L...;" class
		// descriptor.
		if ((flags & 0xf0) == 0x20) {
		    retVal += getPrimitiveName(classNumOrPrimType,false);
		} else {
		    retVal += ("L" + getClassNameByClassNumberNative(classNumOrPrimType).replace('/','.') + ";");
		}
	    } else if (magic == 0xc9) {
		retVal += getPrimitiveName(classNumOrPrimType,false);
	    } else {
		retVal = null;
	    }
	} else { //CLASS
	    retVal += getClassNameByClassNumberNative(classNumOrPrimType).replace('/','.');
	}
	return retVal;
    }
    
    private static native int getObjectInfoNative(Object obj);

	static Class getPrimitiveClass(String name) {

		//	For the moment, force the lookup to be synchronous.
		if(primitives == null)
			primitives = new Hashtable();

		synchronized(primitives) {
			
			Class ret = (Class)primitives.get(name);

			if (ret == null) {
				ret = new Class();
				ret.magicNumber = 0x8b000000;

				// An unknown name gives -1, so nothing is cached and null is returned.
				ret.type = getPrimitiveType(name,true);
				if(ret.type == -1)
					ret = null;

				if(ret != null)
					primitives.put(name,ret);

				return ret;
			}
			return ret;
		}
	}

	/**
	 * The codes match the top byte that getPrimitiveType returns. For example, "int" gives
	 * 0x0a000000, buildObjectInfo extracts 0x0a, and this returns "int".
	 */
	private static String getPrimitiveName(int primType, boolean fullName) {
	
	String retVal;
	switch(primType) {
		
		case 3: //void
		if (fullName) {
			retVal = "void";
		} else {
			retVal = "V";
		}
		break;
		case 4: //boolean
		if (fullName) {
			retVal = "boolean";
		} else {
			retVal = "Z";
		}
		break;
		case 5: //char
		if (fullName) {
			retVal = "char";
		} else {
			retVal = "C";
		}
		break;
		case 6: //float
		if (fullName) {
			retVal = "float";
		} else {
			retVal = "F";
		}
		break;
		case 7: //double
		if (fullName) {
			retVal = "double";
		} else {
			retVal = "D";
		}
		break;
		case 8: //byte
		if (fullName) {
			retVal = "byte";
		} else {
			retVal = "B";
		}
		break;
		case 9: //short
		if (fullName) {
			retVal ="short";
		} else {
			retVal = "S";
		}
		break;
		case 10: //int
		if (fullName) {
			retVal = "int";
		} else {
			retVal = "I";
		}
		break;
		case 11: //long
		if (fullName) {
			retVal = "long";
		} else {
			retVal = "J";
		}
		break;
		default:
		retVal = "??";
		break;
	}
	
	return retVal;
    }
	
	//	Converts a given string in java class notation into a constant class number that can be
	//	used to internally access static type constants in the VM.
	private static int getPrimitiveType(String name,boolean fullName) {

	int retVal;
	if (fullName) {
		if (name.equals("void")) {
		retVal = 0x03000000;
		} else if (name.equals("boolean")) {
		retVal = 0x04000000;
		} else if (name.equals("char")) {
		retVal = 0x05000000;
		} else if (name.equals("float")) {
		retVal = 0x06000000;
		} else if (name.equals("double")) {
		retVal = 0x07000000;
		} else if (name.equals("byte")) {
		retVal = 0x08000000;
		} else if (name.equals("short")) {
		retVal = 0x09000000;
		} else if (name.equals("int")) {
		retVal = 0x0a000000;
		} else if (name.equals("long")) {
		retVal = 0x0b000000;
		} else {
		retVal = -1;
		}
	} else {
		// The short form has no entry for "V", so an array of void is rejected.
		if (name.equals("Z")) {
		retVal = 0x04000000;
		} else if (name.equals("C")) {
		retVal = 0x05000000;
		} else if (name.equals("F")) {
		retVal = 0x06000000;
		} else if (name.equals("D")) {
		retVal = 0x07000000;
		} else if (name.equals("B")) {
		retVal = 0x08000000;
		} else if (name.equals("S")) {
		retVal = 0x09000000;
		} else if (name.equals("I")) {
		retVal = 0x0a000000;
		} else if (name.equals("J")) {
		retVal = 0x0b000000;
		} else {
		retVal = -1;
		}
	}
	return retVal;
	}

	/**
	 *	@return	The superclass of this class, or <i>null</i> if this is a primitive or
	 *			the base class.
	 */
    public Class getSuperclass() {

	int magic = (magicNumber&0xff000000)>>>24;
	if (magic == 0x8b) { //Primitive
	    return null;
	} else if  (magic != 0x34){ //Array
	    try {
		return forName("java.lang.Object");	    
	    } catch (ClassNotFoundException e) {
		return null;
	    }
	}
    
	// A result of -1 from the native lookup means this class has no superclass.
	int classNum = (type&0xffff0000)>>>16;
	
	int superClassNum = getSuperclassNumberNative(classNum);
	if (superClassNum == -1) {
	    return null;
	}
	
	String className = getClassNameByClassNumberNative(superClassNum);
	if(classes == null)
	    classes = new Hashtable();
	
	Class superClass;
	synchronized(classes) {
	    //check cache again for this super class
	    superClass =(Class) classes.get(className);
	    if (superClass == null) { //if we don't find it
		//cache it
		superClass = new Class();
		// Classes built here always carry flag 0x80, even when the cached name is an interface.
		superClass.magicNumber = 0x34000080;
		superClass.type = ( superClassNum << 16);
		classes.put(className,superClass);
	    }
	}
	return superClass;
    }	

    private static native int getSuperclassNumberNative(int classNumber);
	
	/**
	 *	@return	<i>true</i> if this class represents an array, <i>false</i> if not.
	 */
	public boolean isArray() {
		
		int magic = (magicNumber&0xff000000)>>>24;
		return (magic == 0xc9) || (magic == 0xd5);
	}
	
	/**
	 *	@param	cls	The class to check if it's a superclass of this one.
	 *	@return	<i>true</i> if the given class is a superclass of this class,
	 *			<i>false</i> if not.
	 */
	public boolean isAssignableFrom(Class cls) {
		if( this == cls ) {
			return true;
		} else {
            // this is the destination type and cls the source type, so the argument order matters.
            return checkCast(this.buildObjectInfo(),this.isInterface(),cls.buildObjectInfo());
		}
	}

    static boolean isClass(Object thisClass) {
    
        int classInfo = getObjectInfoNative(thisClass);
	    return ((classInfo&0xff000000) == 0x34000000);
    }
	
	/**
	 *	@param	obj	The object to see if it's an instance of this class.
	 *	@return	<i>true</i> if the given object is an instance of this class,
	 *			<i>false</i> if not.
	 */
	public boolean isInstance(Object obj) {
        // The object's type info comes from the native layer in the same packed layout that
        // buildObjectInfo uses.
        return this.checkCast(this.buildObjectInfo(),this.isInterface(),getObjectInfoNative(obj));
	}
	
	/**
	 *	@return	<i>true</i> if this class represents an interface, <i>false</i> if not.
	 */
	public boolean isInterface() {
	int magic = (magicNumber&0xff000000)>>>24;
	if (magic == 0x34) {
		return (getAccessFlagsNative((type&0xffff0000)>>>16)&0x200) != 0;
	}
	return false;
	}
	
	/**
	 *	@return	<i>true</i> if this class represents a primitive type, <i>false</i> if not.
	 */
	public boolean isPrimitive() {
		// Only the exact value set by getPrimitiveClass and getComponentType matches. Any flags or
		// type bits in magicNumber make this false.
		return magicNumber == 0x8b000000;
	}
	
	/**
	 *	<p>
	 *	This is a more efficient method of constructing a new class than, say,
	 *	using reflection to call a constructor on the class.
	 *	</p>
	 *
	 *	@return	An instantiated object of the given class or interface.    
	 */
	public Object newInstance() throws InstantiationException, IllegalAccessException {
		// The mask test excludes the primitive and array magics, so those throw here.
		if( (magicNumber & 0x34000000) != 0x34000000 ) {
			throw new InstantiationException(getName());
		} else {
			return newInstanceNative((type & (0x0000ffff << 16)) >>> 16);
		}
	}

	private static native Object newInstanceNative(int classNumber) throws InstantiationException, IllegalAccessException;

	/**
	 *	@return	A <i>String</i> representation of this class, including it's class type.
	 *			This is the same as getName(), but are separated by the class type.
	 */
	public String toString() {
		// Primitives print with no prefix, as in "int".
		return ( isInterface() ? "interface " : (isPrimitive() ? "" : "class ") ) + getName();
	}

}
