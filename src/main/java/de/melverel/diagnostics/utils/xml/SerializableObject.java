package de.melverel.diagnostics.utils.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Base of the configuration objects built from XML. Transient fields (handlers, runnables, ...)
 * are not serialized; subclasses build them in initializeTransientFields, which runs once when the
 * object is constructed and again after it has been deserialized.
 */
public abstract class SerializableObject implements Serializable {

    private static final long serialVersionUID = -6329875402937211430L;

    protected SerializableObject() {
        initializeTransientFields();
    }

    /**
     * Creates the transient fields. Called from the constructor (before the subclass's own field
     * initializers run) and after deserialization.
     */
    protected abstract void initializeTransientFields();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initializeTransientFields();
    }
}
