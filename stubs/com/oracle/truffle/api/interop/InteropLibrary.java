// Stand-in for Truffle's InteropLibrary: the messages the library exports and our code use. getUncached() dispatches
// like Truffle: a receiver with a registered export goes to that export's uncached library; any other Java value stands
// for a guest language's value: String and Character are strings, Boolean and Number primitives, List and Object[]
// arrays, a Class a meta object, and any other object has its public instance fields as members and its class as meta
// object.
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class InteropLibrary extends Library {

    static {
        LibraryFactory.register(InteropLibrary.class, new Uncached());
    }

    private static final LibraryFactory<InteropLibrary> FACTORY = LibraryFactory.resolve(InteropLibrary.class);

    protected InteropLibrary() {
    }

    public static InteropLibrary getUncached() {
        return FACTORY.getUncached();
    }

    public boolean isNull(Object receiver) {
        return false;
    }

    public boolean isBoolean(Object receiver) {
        return false;
    }

    public boolean asBoolean(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isString(Object receiver) {
        return false;
    }

    public String asString(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isNumber(Object receiver) {
        return false;
    }

    public boolean fitsInInt(Object receiver) {
        return false;
    }

    public int asInt(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean fitsInLong(Object receiver) {
        return false;
    }

    public long asLong(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public double asDouble(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMembers(Object receiver) {
        return false;
    }

    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public final Object getMembers(Object receiver) throws UnsupportedMessageException {
        return getMembers(receiver, false);
    }

    public boolean isMemberReadable(Object receiver, String member) {
        return false;
    }

    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberInvocable(Object receiver, String member) {
        return false;
    }

    public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMetaObject(Object receiver) {
        return false;
    }

    public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMetaObject(Object receiver) {
        return false;
    }

    public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /**
     * Uncached does not override isArrayElementReadable, isMemberInvocable, isMetaObject or
     * isMetaInstance, so for every receiver, including a Class or one with a registered export,
     * these give false or throw UnsupportedMessageException from the base class. Truffle's
     * uncached library sends each message to the receiver's export instead.
     */
    private static final class Uncached extends InteropLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        private static InteropLibrary exported(Object receiver) {
            return LibraryExport.getUncached(InteropLibrary.class, receiver);
        }

        private static boolean isObject(Object receiver) {
            return receiver != null && !(receiver instanceof String || receiver instanceof Character || receiver instanceof Boolean || receiver instanceof Number || receiver instanceof List || receiver instanceof Object[]);
        }

        private static List<?> list(Object receiver) {
            return receiver instanceof Object[] array ? Arrays.asList(array) : receiver instanceof List<?> list ? list : null;
        }

        private static Field field(Object receiver, String member) {
            try {
                Field field = receiver.getClass().getField(member);
                return Modifier.isStatic(field.getModifiers()) ? null : field;
            } catch (NoSuchFieldException ex) {
                return null;
            }
        }

        @Override
        public boolean isNull(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.isNull(receiver) : receiver == null;
        }

        @Override
        public boolean isBoolean(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.isBoolean(receiver) : receiver instanceof Boolean;
        }

        @Override
        public boolean asBoolean(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.asBoolean(receiver);
            }
            if (receiver instanceof Boolean value) {
                return value;
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public boolean isString(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.isString(receiver) : receiver instanceof String || receiver instanceof Character;
        }

        @Override
        public String asString(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.asString(receiver);
            }
            if (receiver instanceof String || receiver instanceof Character) {
                return receiver.toString();
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public boolean isNumber(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.isNumber(receiver) : receiver instanceof Number;
        }

        @Override
        public boolean fitsInInt(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.fitsInInt(receiver) : fitsInLong(receiver) && ((Number) receiver).longValue() == ((Number) receiver).intValue();
        }

        @Override
        public int asInt(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.asInt(receiver);
            }
            if (fitsInInt(receiver)) {
                return ((Number) receiver).intValue();
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public boolean fitsInLong(Object receiver) {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.fitsInLong(receiver);
            }
            return receiver instanceof Long || receiver instanceof Integer || receiver instanceof Short || receiver instanceof Byte || receiver instanceof Number number && number.doubleValue() == number.longValue();
        }

        @Override
        public long asLong(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.asLong(receiver);
            }
            if (fitsInLong(receiver)) {
                return ((Number) receiver).longValue();
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public double asDouble(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.asDouble(receiver);
            }
            if (receiver instanceof Number number) {
                return number.doubleValue();
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public boolean hasMembers(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.hasMembers(receiver) : isObject(receiver);
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.getMembers(receiver, includeInternal);
            }
            if (!isObject(receiver)) {
                throw UnsupportedMessageException.create();
            }
            List<String> members = new ArrayList<>();
            for (Field field : receiver.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    members.add(field.getName());
                }
            }
            // Gives a plain java.util.List of names, which only this stub treats as an array; in
            // Truffle getMembers gives an interop array value.
            return members;
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.isMemberReadable(receiver, member) : isObject(receiver) && field(receiver, member) != null;
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.readMember(receiver, member);
            }
            if (!isObject(receiver)) {
                throw UnsupportedMessageException.create();
            }
            Field field = field(receiver, member);
            if (field == null) {
                throw UnknownIdentifierException.create(member);
            }
            try {
                return field.get(receiver);
            } catch (IllegalAccessException ex) {
                throw UnknownIdentifierException.create(member);
            }
        }

        @Override
        public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.invokeMember(receiver, member, arguments);
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.hasArrayElements(receiver) : list(receiver) != null;
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.getArraySize(receiver);
            }
            if (list(receiver) == null) {
                throw UnsupportedMessageException.create();
            }
            return list(receiver).size();
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.readArrayElement(receiver, index);
            }
            List<?> list = list(receiver);
            if (list == null) {
                throw UnsupportedMessageException.create();
            } else if (index < 0 || index >= list.size()) {
                throw InvalidArrayIndexException.create(index);
            }
            return list.get((int) index);
        }

        @Override
        public boolean hasMetaObject(Object receiver) {
            InteropLibrary library = exported(receiver);
            return library != null ? library.hasMetaObject(receiver) : isObject(receiver);
        }

        @Override
        public Object getMetaObject(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.getMetaObject(receiver);
            }
            if (!isObject(receiver)) {
                throw UnsupportedMessageException.create();
            }
            return receiver.getClass();
        }

        @Override
        public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.getMetaQualifiedName(receiver);
            }
            if (receiver instanceof Class<?> type) {
                return type.getName();
            }
            throw UnsupportedMessageException.create();
        }

        @Override
        public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
            InteropLibrary library = exported(receiver);
            if (library != null) {
                return library.getMetaSimpleName(receiver);
            }
            if (receiver instanceof Class<?> type) {
                return type.getSimpleName();
            }
            throw UnsupportedMessageException.create();
        }
    }
}
