// Stand-in for the host's DataEntityType: the type of a plain Java bean, as OrmUtils gives it.
package kd.bos.dataentity.metadata.clr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The type of a Java bean class: its simple name and its bean properties. */
public class DataEntityType implements IDataEntityType {
    private final Class<?> beanClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
        try {
            BeanInfo info = Introspector.getBeanInfo(beanClass, Object.class);
            for (PropertyDescriptor d : info.getPropertyDescriptors()) {
                properties.add(new DynamicProperty(d.getName(), d.getPropertyType(), null));
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("not a bean: " + beanClass.getName(), e);
        }
    }

    @Override
    public String getName() {
        return beanClass.getSimpleName();
    }

    /** The bean class. */
    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
