Ext.define('App.view.Base', {
    extend: 'Ext.panel.Panel',
    border: false
});
