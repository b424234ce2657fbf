/*
 * Declares generic persistence operations over entities extending AbstractPersistentDTO: load by
 * id, save, delete, and criteria-based search and count. The search and count methods take a
 * function that receives the query root and criteria builder and returns a query carrying the
 * caller's restriction.
 */
package com.dalverix.repoconnector.services.persistence.dao;

import com.dalverix.repoconnector.services.persistence.dto.AbstractPersistentDTO;

import java.util.List;
import java.util.function.BiFunction;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public interface Dao {

    <T extends AbstractPersistentDTO> T read(Class<T> type, Long id);

    <T extends AbstractPersistentDTO> T save(T dto);

    <T extends AbstractPersistentDTO> void delete(T dto);

    <T extends AbstractPersistentDTO> T searchSingle(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<T>> queryBuilder);

    <T extends AbstractPersistentDTO> List<T> search(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<T>> queryBuilder);

    <T extends AbstractPersistentDTO> int count(Class<T> entityClass, BiFunction<JpaRoot<T>, HibernateCriteriaBuilder, JpaCriteriaQuery<Long>> queryBuilder);
}
