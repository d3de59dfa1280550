// The configuration form's test buttons: each sends the form's values to the ldap_testhelper page and shows its answer.
function _ldap_field(name) {
  var field = document.getElementById('fim__ldap__' + name);
  return field ? String(field.value) : '';
}

function _ldap_test(parameters) {
  return fetch('/ldap_testhelper', {
    method: 'POST',
    headers: {'Content-Type': 'application/x-www-form-urlencoded'},
    body: new URLSearchParams(parameters).toString()
  }).then(function (response) {
    return response.json();
  }).then(function (page) {
    alert((page.title ? page.title + ': ' : '') + page.message);
    return page;
  });
}

function _ldap_testBind() {
  return _ldap_test({
    test: 'bind',
    hostname: _ldap_field('host'),
    port: _ldap_field('port'),
    tls: _ldap_field('ssl'),
    binddn: _ldap_field('bind__dn'),
    bindpass: _ldap_field('bind__password')
  });
}

function _ldap_testFilters() {
  return _ldap_test({
    test: 'filters',
    admin: _ldap_field('rolemap__administrator'),
    manager: _ldap_field('rolemap__manager'),
    observer: _ldap_field('rolemap__observer')
  });
}
