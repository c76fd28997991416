/*
 * Exposes the app.machine machine type under this public package.
 */
package tech.calindra.eitri.android

typealias EitriMachine = app.machine.EitriMachine
