/*
 * Gives a commons-pool ObjectPool whose subclasses must supply borrowObject and returnObject,
 * while the counting, clearing and factory operations throw UnsupportedOperationException and
 * close does nothing.
 */
package com.allezo.util.objpool;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;

public abstract class BaseObjectPool implements ObjectPool {
    
            public abstract Object borrowObject() throws Exception;
            public abstract void returnObject(Object indata) throws Exception;
    
            /** {@inheritDoc} */
            public final int numIdle() throws UnsupportedOperationException {
                // numIdle and numActive are final and only delegate, so a subclass overriding
                // getNumIdle or getNumActive changes both forms at once.
                return getNumIdle();
            }
            /** {@inheritDoc} */
            public int getNumIdle() throws UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }
    
            /** {@inheritDoc} */
            public final int numActive() throws UnsupportedOperationException {
                return getNumActive();
            }
            /** {@inheritDoc} */
            public int getNumActive() throws UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }
    
            /** {@inheritDoc} */
            public void clear() throws Exception, UnsupportedOperationException {
                // A subclass that can drop idle objects must override clear; otherwise callers get
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
    
            /** {@inheritDoc} */
            public void close() throws Exception {}
    
            /** {@inheritDoc} */
            public void setFactory(PoolableObjectFactory indata  ) throws IllegalStateException, UnsupportedOperationException {
                // Any call fails, so a factory cannot be attached through this base.
                throw new UnsupportedOperationException();
            }
        }
